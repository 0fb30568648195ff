// Stand-in for React Native's ReactActivityDelegate: loads the main component into the
// application's React host and forwards the activity's lifecycle to it.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
    private val activity: Activity,
    private val componentName: String?,
) {
  open val mainComponentName: String?
    get() = componentName

  open val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { loadApp(it) }
  }

  protected open fun loadApp(appKey: String) {
    reactHost.start(appKey)
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      reactHost.onActivityResult(activity, requestCode, resultCode, data)
}
