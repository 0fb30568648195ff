// Stand-in for React Native's entry point that loads its native libraries: on the JVM host there
// are none to load, so it only records that React Native was loaded for this application.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var loadedFor: Context? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedFor = context
  }
}
