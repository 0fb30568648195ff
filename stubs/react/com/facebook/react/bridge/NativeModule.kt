// Stand-in for React Native's native-module types: a module has a name, and the bridge calls its
// @ReactMethod methods.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface NativeModule {
  fun getName(): String
}

/** Marks a JavaScript-side module that native code calls through ReactContext.getJSModule. */
interface JavaScriptModule

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
