/*
 * Robolectric checks of app startup. They cover the application class, the React Native entry
 * points it runs, the host's running component and native modules, which activity the host tracks,
 * and how configuration changes reach lifecycle listeners. The second test checks that back on the
 * first screen finishes the activity.
 */
package com.galsalin

import android.content.res.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun `start boots MainApplication, launches MainActivity and registers HealthModule`() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    // Both entry points must have run by the time the application exists, so the release level and
    // the loaded application are read back before any activity is built.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedFor)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (app as ReactApplication).reactHost
    assertEquals(listOf("main"), host.runningComponents)
    assertEquals(setOf("HealthModule"), host.nativeModuleNames)
    // setup() creates, starts and resumes the activity, and the host's context must then point at
    // that same instance.
    assertSame(activity, host.currentReactContext!!.currentActivity)

    val changes = mutableListOf<Configuration>()
    // The listener is added after startup, so the only change it can record is the one sent below.
    ApplicationLifecycleDispatcher.listeners.add(
        object : ApplicationLifecycleListener {
          override fun onConfigurationChanged(newConfig: Configuration) {
            changes.add(newConfig)
          }
        })
    // A copy of the current configuration with only the orientation changed; the listener must
    // receive an equal one.
    val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(landscape)
    assertEquals(listOf(landscape), changes)
  }

  @Test
  fun `back from the first screen takes the default handler on this SDK`() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Nothing on the React side handles back here, so the activity's default runs and finishes it.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
