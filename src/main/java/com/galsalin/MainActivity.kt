package com.galsalin

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme before calling super.onCreate.
    setTheme(R.style.AppTheme);
    // Passing null instead of savedInstanceState means the superclass restores nothing from the
    // saved state.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] wrapped for Expo modules.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})

    override fun invokeDefaultOnBackPressed() {
    // On SDK 30 (Android 11) and below, moves the app to the background when a user performs the
    // back navigation action from the initial screen in the app.

    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) only succeeds when this activity is the task root. Otherwise it
      // returns false and the default handler runs.
      if (!moveTaskToBack(false)) { // call parent ReactActivity instead of Activity
        super.invokeDefaultOnBackPressed()
      }
      // Returning here keeps the default handler from also running once the task has moved back.
      return
    }
    // Use the default back button implementation on Android S and later.
    super.invokeDefaultOnBackPressed()
  }
}
