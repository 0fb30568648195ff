/*
 * Robolectric checks of the two home-screen widgets, rendered through AppWidgetManager's shadow.
 * They check which layout each width picks, what the Today widget draws from the summary saved in
 * WidgetData, how the Boards widget fills its tiles, and which activity a tap launches. Placing a
 * widget enqueues its unique refresh work and removing the last one cancels it. Host.runQueuedWork
 * runs that work, so the tests can check the redraw, the picture cache and what stays when the
 * server refuses a token refresh.
 */
package com.galsalin.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galsalin.HostTest
import com.galsalin.MainActivity
import com.galsalin.R
import com.galsalin.health.DateUtils
import com.galsalin.health.HealthAuth
import com.galsalin.host.AppServer
import com.galsalin.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest : HostTest() {
  /**
   * The view the shadow manager last rendered for the widget id.
   */
  private fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)!!

  /**
   * The resource name of the layout that view came from, such as widget_today_narrow.
   */
  private fun layout(id: Int) = app.resources.getResourceEntryName(view(id).sourceLayoutResId)

  private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)!!.text.toString()

  private fun textColor(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)!!.currentTextColor

  private fun shown(id: Int, viewId: Int) = view(id).findViewById<View>(viewId)!!.visibility == View.VISIBLE

  private fun color(resId: Int) = ContextCompat.getColor(app, resId)

  /**
   * The state of the single job under a widget's unique refresh name.
   */
  private fun refreshState(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().state

  /**
   * Clicks the view and returns the intent of the activity its PendingIntent started.
   */
  private fun tap(id: Int, viewId: Int) = view(id).findViewById<View>(viewId)!!.performClick().let { shadowOf(app).nextStartedActivity }

  private fun storeSummary(summary: JSONObject) =
      WidgetData.prefs(app).edit().putString(WidgetData.TODAY_EFFORT, summary.toString()).commit()

  /**
   * A summary dated today; the stale-day case overrides the day afterwards.
   */
  private fun summary(effort: Double, recovery: Int) =
      JSONObject().put("day", DateUtils.dayString(now)).put("effort", effort).put("recovery", recovery)

  /**
   * Redraws at the given width with a fixed height of 180.
   */
  private fun redraw(id: Int, provider: Class<out AppWidgetProvider>, width: Int) =
      Host.resizeWidget(app, provider, id, width, 180)

  @Test
  fun `the Today widget starts its refresh, draws today's summary by width, opens the app and stops when removed`() {
    // 455.4 minutes shows as 7:35 (455 = 7 × 60 + 35) and HRV 52.6 as 53.
    storeSummary(summary(5.0, 72).put("sleepTimeInMinutes", 455.4).put("avgHRV", 52.6).put("restingHr", 58))
    // Placing the first Today widget enqueues its refresh.
    val wide = Host.placeWidget(app, TodayWidgetProvider::class.java, 250)
    assertEquals(WorkInfo.State.ENQUEUED, refreshState(TodayRefreshWorker.UNIQUE_NAME))
    // Width 250 picks the full layout, while 163 below picks the narrow one.
    assertEquals("widget_today", layout(wide))
    assertEquals("72", text(wide, R.id.today_recovery_value))
    // Recovery 72 counts as good and effort 5.0 as mild, by the thresholds in the next test.
    assertEquals(color(R.color.widget_good), textColor(wide, R.id.today_recovery_value))
    assertEquals("5.0", text(wide, R.id.today_effort_value))
    assertEquals(color(R.color.widget_mild), textColor(wide, R.id.today_effort_value))
    assertEquals(listOf("7:35", "53", "58"), listOf(R.id.today_sleep_value, R.id.today_hrv_value, R.id.today_rhr_value).map { text(wide, it) })
    assertFalse(shown(wide, R.id.today_moon))
    assertNotNull(view(wide).findViewById<ImageView>(R.id.today_rings)!!.drawable)
    assertEquals(MainActivity::class.java.name, tap(wide, R.id.widget_today_root).component!!.className)

    assertEquals("widget_today_narrow", layout(Host.placeWidget(app, TodayWidgetProvider::class.java, 163)))
    // Removing the last Today widget cancels its refresh.
    Host.removeLastWidget(app, TodayWidgetProvider::class.java)
    assertEquals(WorkInfo.State.CANCELLED, refreshState(TodayRefreshWorker.UNIQUE_NAME))
  }

  @Test
  fun `Today colours follow their thresholds, and no recovery or a stale day shows the moon and dashes`() {
    val id = Host.placeWidget(app, TodayWidgetProvider::class.java, 250)
    // (effort, recovery) at each side of the thresholds, and the colour each gets.
    val cases =
        listOf(
            Triple(3.9, 61, R.color.widget_good), Triple(4.0, 60, R.color.widget_mild),
            Triple(7.9, 40, R.color.widget_mild), Triple(8.0, 39, R.color.widget_bad))
    for ((effort, recovery, colour) in cases) {
      storeSummary(summary(effort, recovery))
      redraw(id, TodayWidgetProvider::class.java, 250)
      // Each message names the value under test, so a failing case is easy to spot.
      assertEquals("$effort", color(colour), textColor(id, R.id.today_effort_value))
      assertEquals("$recovery", color(colour), textColor(id, R.id.today_recovery_value))
    }

    // Recovery 0 with no sleep minutes means no night yet. The moon and sleeping label show,
    // recovery and vitals hide, and sleep shows a dash.
    storeSummary(summary(2.0, 0).put("sleepTimeInMinutes", 0))
    redraw(id, TodayWidgetProvider::class.java, 250)
    assertTrue(shown(id, R.id.today_moon) && shown(id, R.id.today_sleeping))
    assertFalse(shown(id, R.id.today_recovery) || shown(id, R.id.today_vitals))
    assertEquals("–", text(id, R.id.today_sleep_value))

    // A summary saved for yesterday is stale, so effort reads 0.0 and the moon shows.
    storeSummary(summary(6.0, 80).put("day", DateUtils.dayString(yesterday)))
    redraw(id, TodayWidgetProvider::class.java, 250)
    assertEquals("0.0", text(id, R.id.today_effort_value))
    assertTrue(shown(id, R.id.today_moon))
  }

  @Test
  fun `TodayRefreshWorker draws the server's summary for today, and on failure redraws what was saved`() {
    // This posts a night for today so the server's summary for today carries it. The widget placed
    // next shows the moon, because nothing has been saved yet.
    HealthAuth(app).postJson(
        JSONObject().put("day", DateUtils.dayString(now)).put("sleepTimeInMinutes", 480).put("sleepHrvAvg", 80).put("restingHr", 40),
        "https://readings.api.example/effort/recovery")
    val id = Host.placeWidget(app, TodayWidgetProvider::class.java, 250)
    assertTrue(shown(id, R.id.today_moon))
    Host.runQueuedWork(app)
    // After the refresh runs, the widget shows the server's recovery.
    assertEquals("100", text(id, R.id.today_recovery_value))

    // The server refuses the refresh, so the request fails and the widget is redrawn from what was saved.
    AppServer.expireAccessTokens()
    app.getSharedPreferences(HealthAuth.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(HealthAuth.REFRESH_TOKEN_KEY, "unknown").commit()
    storeSummary(summary(3.0, 55))
    AppServer.received.clear()
    Host.runQueuedWork(app)
    // The refresh first GETs the summary and then tries POST /refresh. When that fails, the widget
    // is redrawn from the saved 55.
    assertTrue(AppServer.received.first().startsWith("GET readings.fitness-app.example /effort/"))
    assertTrue(AppServer.received.last().startsWith("POST auth.app.example /refresh"))
    assertEquals("55", text(id, R.id.today_recovery_value))
  }

  @Test
  fun `the Boards widget shows its empty state, refreshes to the newest boards side by side or stacked, and opens a board on tap`() {
    // With no tiles saved, the empty layout shows and a tap just opens the app.
    val id = Host.placeWidget(app, BoardsWidgetProvider::class.java, 250)
    assertEquals("widget_boards_empty", layout(id))
    assertEquals(MainActivity::class.java.name, tap(id, R.id.widget_boards_empty_root).component!!.className)
    assertEquals(WorkInfo.State.ENQUEUED, refreshState(BoardsRefreshWorker.UNIQUE_NAME))

    // After the refresh, the three newest boards fill the tiles in order.
    Host.runQueuedWork(app)
    assertEquals("widget_boards", layout(id))
    assertEquals(
        listOf("Rest days", "Summit week", "Harbour loop"),
        listOf(R.id.boards_tile1_title, R.id.boards_tile2_title, R.id.boards_tile3_title).map { text(id, it) })
    // Tile 2 is board 12, so its tap carries that board's deep link from WidgetIntents.openBoard.
    assertEquals("galsalin://boards/12", tap(id, R.id.boards_tile2).dataString)
    // Narrowed to 140, the same tiles are stacked.
    redraw(id, BoardsWidgetProvider::class.java, 140)
    assertEquals("widget_boards_stacked", layout(id))

    // With only board 10 left, it fills tile 1 and the bottom row is hidden.
    AppServer.boards.removeIf { it.getInt("id") != 10 }
    Host.runQueuedWork(app)
    assertEquals("Forest trails", text(id, R.id.boards_tile1_title))
    assertFalse(shown(id, R.id.boards_bottom_row))

    Host.removeLastWidget(app, BoardsWidgetProvider::class.java)
    assertEquals(WorkInfo.State.CANCELLED, refreshState(BoardsRefreshWorker.UNIQUE_NAME))
  }

  @Test
  fun `BoardsRefreshWorker caches pictures downscaled, drops one a board lost, keeps it on a failed download and keeps tiles on a failed refresh`() {
    // An old file for board 13, which is not in the server's list, must be gone after the refresh.
    val stale = BoardsRefreshWorker.imageFile(app, 13).apply { parentFile!!.mkdirs(); writeText("old") }
    Host.placeWidget(app, BoardsWidgetProvider::class.java, 250)
    Host.runQueuedWork(app)
    val harbour = BoardsRefreshWorker.imageFile(app, 11)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(harbour.path, bounds)
    // Only the bounds are decoded; a width of 650 shows the saved picture was downscaled.
    assertEquals(650, bounds.outWidth)
    assertFalse(stale.exists())

    val cached = harbour.readBytes()
    // Board 11's picture URL now fails to download, and the cached file must stay byte for byte.
    AppServer.boards.single { it.getInt("id") == 11 }.put("image", "https://boards.app.example/images/missing.png")
    Host.runQueuedWork(app)
    assertTrue(cached.contentEquals(harbour.readBytes()))

    val tiles = WidgetData.prefs(app).getString(WidgetData.BOARDS_TILES, null)
    AppServer.boards.clear()
    AppServer.expireAccessTokens()
    // Without a refresh token the expired access token cannot be renewed, the refresh fails, and
    // the saved tiles stay as they were.
    app.getSharedPreferences(HealthAuth.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(HealthAuth.REFRESH_TOKEN_KEY).commit()
    Host.runQueuedWork(app)
    assertEquals(tiles, WidgetData.prefs(app).getString(WidgetData.BOARDS_TILES, null))
  }
}
