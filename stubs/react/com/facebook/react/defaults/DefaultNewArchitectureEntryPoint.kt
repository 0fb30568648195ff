// Stand-in for React Native's new-architecture switches.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel? = null

  @JvmStatic
  val fabricEnabled = true
}
