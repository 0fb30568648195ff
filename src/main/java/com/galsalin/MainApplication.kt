/*
 * Starts React Native with Expo for the whole app process. onCreate sets the new-architecture
 * release level, loads React Native, then tells Expo's lifecycle dispatcher that the app was
 * created. Configuration changes reach that dispatcher after the platform has handled them. The
 * React host is built lazily on first access, from the auto-linked package list plus
 * HealthPackage.
 */
package com.galsalin

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.galsalin.health.HealthPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
      // Auto-linked packages plus the health package.
      val packages = PackageList(this).packages
      packages.add(HealthPackage())

      ExpoReactHostFactory.getDefaultReactHost(
        context = applicationContext,
        packageList = packages
      )
  }

  override fun onCreate() {
    super.onCreate()
    // Resolves to STABLE whether or not the name lookup succeeds, because the catch falls back to
    // the same constant.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
