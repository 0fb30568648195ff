// Stand-in for React Native's ReactHost, with the part of the host program that runs the app's
// JavaScript: there is no JavaScript engine here, so callers play the JavaScript side through
// invoke (a @ReactMethod called by name with a Promise, as the bridge calls it) and addJsListener
// (a listener for events that native code emits through RCTDeviceEventEmitter).
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CompletableFuture

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  @Volatile
  var currentReactContext: ReactApplicationContext? = null
    private set

  /** The components that activities have loaded, by their registered names. */
  val runningComponents = mutableListOf<String>()

  private val nativeModules = LinkedHashMap<String, NativeModule>()

  val nativeModuleNames: Set<String>
    get() = nativeModules.keys

  /** Creates the React context and every package's native modules, once; then runs [appKey]. */
  @Synchronized
  fun start(appKey: String) {
    if (currentReactContext == null) {
      val reactContext = ReactApplicationContext(context.applicationContext)
      for (pkg in packages) {
        for (module in pkg.createNativeModules(reactContext)) nativeModules[module.getName()] = module
      }
      reactContext.active = true
      currentReactContext = reactContext
    }
    runningComponents.add(appKey)
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  /** Calls [moduleName].[methodName] with [args] and, where the method takes one, a Promise. */
  fun invoke(moduleName: String, methodName: String, vararg args: Any?): CompletableFuture<Any?> {
    val module = nativeModules[moduleName] ?: throw IllegalArgumentException("no native module $moduleName")
    val method =
        module.javaClass.methods.singleOrNull {
          it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: throw IllegalArgumentException("$moduleName has no @ReactMethod $methodName")
    val promise = PromiseImpl()
    val takesPromise = method.parameterTypes.lastOrNull() == Promise::class.java
    try {
      method.invoke(module, *(if (takesPromise) arrayOf(*args, promise) else args))
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    if (!takesPromise) promise.resolve(null)
    return promise.future
  }

  fun addJsListener(eventName: String, listener: (Any?) -> Unit) {
    checkNotNull(currentReactContext) { "React host not started" }.addJsListener(eventName, listener)
  }
}
