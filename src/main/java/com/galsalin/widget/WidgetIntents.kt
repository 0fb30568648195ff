/*
 * PendingIntents for widget taps: both open MainActivity, openBoard with a deep link to the board
 * in the scheme that MainActivity declares in the manifest.
 */
package com.galsalin.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galsalin.MainActivity

object WidgetIntents {
  fun launchApp(context: Context): PendingIntent = activity(context, Intent(context, MainActivity::class.java))

  fun openBoard(context: Context, boardId: Int): PendingIntent =
    activity(
      context,
      Intent(Intent.ACTION_VIEW, Uri.parse("galsalin://boards/$boardId"), context, MainActivity::class.java),
    )

  private fun activity(context: Context, intent: Intent): PendingIntent =
    PendingIntent.getActivity(
      context,
      0,
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}
