// Stand-in for React Native's ReactContext and ReactApplicationContext: the context that native
// modules are created with. It knows the resumed activity, hands activity results to the listeners
// that modules register, and passes events emitted through RCTDeviceEventEmitter to the listeners
// that the JavaScript side added.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile
  var currentActivity: Activity? = null
    internal set

  @Volatile
  internal var active = false

  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val jsListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Any?) -> Unit>>()

  private val deviceEventEmitter =
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          jsListeners[eventName]?.forEach { it(data) }
        }
      }

  fun hasActiveReactInstance(): Boolean = active

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

  internal fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  internal fun addJsListener(eventName: String, listener: (Any?) -> Unit) {
    jsListeners.getOrPut(eventName) { CopyOnWriteArrayList() }.add(listener)
  }
}

class ReactApplicationContext(base: Context) : ReactContext(base)
