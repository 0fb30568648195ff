/*
 * Holds the preference file name and keys shared by the code that writes widget data and the
 * widget providers that read it.
 */
package com.galsalin.widget

import android.content.Context
import android.content.SharedPreferences

object WidgetData {
  const val PREFS_NAME = "galsalin_widget_data"

  const val TODAY_EFFORT = "today_effort"
  const val BOARDS_TILES = "boards_tiles"

  // Wide layout is used at/above this minimum width (dp).
  const val WIDE_LAYOUT_MIN_WIDTH = 164

  fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
