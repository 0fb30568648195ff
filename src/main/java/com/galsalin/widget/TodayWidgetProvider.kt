/*
 * Draws the home-screen widget that shows today's effort and recovery. Every update, resize or
 * refresh broadcast goes through render. render reads the JSON summary saved in the widget
 * preferences, picks colors by threshold and draws both rings into one bitmap. It then fills the
 * text and visibility of a RemoteViews layout chosen by width. Placing the first widget starts the
 * background refresh, and removing the last one stops it under the same name.
 */
package com.galsalin.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.galsalin.R
import com.galsalin.health.DateUtils
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

class TodayWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    for (id in ids) render(context, manager, id)
  }

  /**
   * A resize can cross the wide-layout width threshold, so the widget is redrawn to pick the
   * matching layout.
   */
  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle?,
  ) {
    render(context, manager, appWidgetId)
  }

  override fun onEnabled(context: Context) {
    WidgetRefresh.start(context, TodayRefreshWorker::class.java, TodayRefreshWorker.UNIQUE_NAME)
  }

  override fun onDisabled(context: Context) {
    WidgetRefresh.stop(context, TodayRefreshWorker.UNIQUE_NAME)
  }

  private fun render(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
    val summary = readSummary(context)
    val effort = summary?.optDouble("effort", 0.0) ?: 0.0
    // A recovery of zero or below becomes null, the same as no data, so the widget switches to its
    // moon and sleeping state.
    val recovery =
      summary?.optDouble("recovery", 0.0)?.roundToInt()?.takeIf { it > 0 }

    val effortColor =
      color(
        context,
        when {
          // Effort below 4 is good, below 8 is mild and 8 or more is bad, so 7.9 shows as mild.
          effort < 4 -> R.color.widget_good
          effort < 8 -> R.color.widget_mild
          else -> R.color.widget_bad
        },
      )
    val recoveryColor =
      color(
        context,
        when {
          // Recovery from 40 through 60 is mild, above 60 is good, and below 40 or absent is bad,
          // so 61 is good and 39 is bad.
          recovery == null -> R.color.widget_bad
          recovery >= 40 ->
            if (recovery <= 60) R.color.widget_mild else R.color.widget_good
          else -> R.color.widget_bad
        },
      )

    val options = manager.getAppWidgetOptions(appWidgetId)
    // A missing width option reads as 0 and falls back to the narrow layout.
    val wide =
      options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) >= WidgetData.WIDE_LAYOUT_MIN_WIDTH
    val vitalsGated = recovery == null
    val views =
      RemoteViews(
        context.packageName,
        if (wide) R.layout.widget_today else R.layout.widget_today_narrow,
      )

    // Rings as a drawn bitmap (dashed circle in place of the recovery ring when there is none).
    views.setImageViewBitmap(
      R.id.today_rings,
      rings(context, effort, effortColor, recovery, recoveryColor),
    )

    views.setViewVisibility(R.id.today_recovery, if (vitalsGated) View.GONE else View.VISIBLE)
    views.setViewVisibility(R.id.today_moon, if (vitalsGated) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.today_recovery_value, (recovery ?: 0).toString())
    views.setTextColor(R.id.today_recovery_value, recoveryColor)
    views.setTextColor(R.id.today_recovery_percent, recoveryColor)
    views.setTextViewText(R.id.today_effort_value, String.format(Locale.US, "%.1f", effort))
    views.setTextColor(R.id.today_effort_value, effortColor)

    views.setViewVisibility(R.id.today_vitals, if (vitalsGated) View.GONE else View.VISIBLE)
    views.setViewVisibility(R.id.today_sleeping, if (vitalsGated) View.VISIBLE else View.GONE)
    views.setTextViewText(R.id.today_sleep_value, sleepText(summary))
    views.setTextViewText(R.id.today_hrv_value, number(summary, "avgHRV"))
    views.setTextViewText(R.id.today_rhr_value, number(summary, "restingHr"))

    views.setOnClickPendingIntent(R.id.widget_today_root, WidgetIntents.launchApp(context))
    manager.updateAppWidget(appWidgetId, views)
  }

  /**
   * Returns null when nothing has been stored yet. A stored summary is kept only if its day field
   * equals the DateUtils day string for the current instant.
   */
  private fun readSummary(context: Context): JSONObject? {
    val raw = WidgetData.prefs(context).getString(WidgetData.TODAY_EFFORT, null) ?: return null
    val json = JSONObject(raw)
    // Only today's data is valid; leave the dashed placeholder otherwise.
    return if (json.optString("day") == DateUtils.dayString(Instant.now())) json else null
  }

  private fun sleepText(summary: JSONObject?): String {
    // Minutes are rounded, then split into hours and minutes, so 455.4 becomes 455 and shows as
    // 7:35. Zero or a missing value shows the dash.
    val minutes = summary?.optDouble("sleepTimeInMinutes", 0.0)?.roundToInt() ?: 0
    if (minutes <= 0) return EMPTY
    return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
  }

  private fun number(summary: JSONObject?, key: String): String {
    // Missing keys and values of zero or below show the dash. Other values are rounded, so 52.6
    // gives 53.
    val value = summary?.optDouble(key, 0.0)?.roundToInt() ?: 0
    return if (value > 0) value.toString() else EMPTY
  }

  private fun rings(
    context: Context,
    effort: Double,
    effortColor: Int,
    recovery: Int?,
    recoveryColor: Int,
  ): Bitmap {
    val density = context.resources.displayMetrics.density
    // Sizes are in dp scaled by density, so at density 2.75 the 84 dp bitmap is 231 px square.
    val sizePx = (RINGS_SIZE * density).toInt()
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = sizePx / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
    }

    // Draws a full track circle, then the colored arc clockwise from the top. Progress is clamped
    // to 0..1, so 0.75 sweeps 270 degrees.
    fun ring(radius: Float, progress: Double, color: Int) {
      val r = radius * density
      paint.strokeWidth = STROKE * density
      paint.color = color(context, R.color.widget_track)
      canvas.drawCircle(center, center, r, paint)
      paint.color = color
      canvas.drawArc(
        center - r,
        center - r,
        center + r,
        center + r,
        -90f,
        progress.coerceIn(0.0, 1.0).toFloat() * 360f,
        false,
        paint,
      )
    }

    if (recovery != null) {
      // Recovery is a percentage, so 75 fills three quarters of the outer ring.
      ring(OUTER_RADIUS, recovery / 100.0, recoveryColor)
    } else {
      // The dashed circle takes the outer ring's place: its 40 dp radius plus half of its 2 dp
      // stroke stays inside the 42 dp half-size.
      paint.strokeWidth = 2 * density
      paint.strokeCap = Paint.Cap.BUTT
      paint.color = color(context, R.color.widget_dashed_border)
      paint.pathEffect = DashPathEffect(floatArrayOf(4 * density, 3 * density), 0f)
      canvas.drawCircle(center, center, DASHED_RADIUS * density, paint)
      // ring() sets only the stroke width and color, so the dash effect and the butt cap must be
      // undone before the inner ring reuses this paint.
      paint.pathEffect = null
      paint.strokeCap = Paint.Cap.ROUND
    }
    // Effort is scaled against 12, so an effort of 6 draws half the inner ring and anything above
    // 12 draws a full one.
    ring(INNER_RADIUS, effort / MAX_EFFORT, effortColor)
    return bitmap
  }

  private fun color(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

  companion object {
    private const val EMPTY = "–"
    private const val MAX_EFFORT = 12.0
    private const val RINGS_SIZE = 84f
    // The outer radius of 37.5 plus half of the 8 dp stroke reaches 41.5 dp, just inside the 42 dp
    // half of RINGS_SIZE.
    private const val OUTER_RADIUS = 37.5f
    private const val INNER_RADIUS = 26.5f
    private const val STROKE = 8f
    private const val DASHED_RADIUS = 40f
  }
}
