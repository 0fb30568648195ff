/*
 * Gives the React host one native module, a HealthModule built on the application context it
 * passes in.
 */
package com.galsalin.health

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers [HealthModule] with the React host. */
class HealthPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(HealthModule(reactContext))
}
