// Stand-in for React Native's ReactActivityDelegate: loads the main component into the
// application's React host and forwards the activity's lifecycle to it.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
    private val activity: Activity,
    private val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { reactHost.start(it) }
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      reactHost.onActivityResult(activity, requestCode, resultCode, data)
}
