// The start: runs the app on Robolectric as the Android host, with the stand-ins, the way a user
// meets it. It boots MainApplication and MainActivity, puts a day and a half of health records into
// the Health Connect stand-in, signs in, calls HealthModule through the React host as the
// JavaScript side does, grants background read on Health Connect's permission screen, places both
// widgets, runs the queued work and prints what the widgets show and what the server received.
// Run it with the README's start command; it is not one of the tests.
package com.galsalin.host

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.galsalin.MainActivity
import com.galsalin.R
import com.galsalin.health.DateUtils
import com.galsalin.widget.BoardsWidgetProvider
import com.galsalin.widget.TodayWidgetProvider
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = Host.start()
    println("== App")
    println("application: ${app.javaClass.name}, release level ${DefaultNewArchitectureEntryPoint.releaseLevel}, " +
        "React Native loaded: ${ReactNativeApplicationEntryPoint.loadedFor === app}")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (app as ReactApplication).reactHost
    println("activity: ${activity.javaClass.name} resumed; main component ${host.runningComponents}; native modules ${host.nativeModuleNames}")

    val now = Instant.now()
    val today = DateUtils.startOfDay(now)
    val yesterday = today.minus(Duration.ofDays(1))
    val yesterdayName = DateUtils.dayString(yesterday)
    storeHealthRecords(now, today, yesterday)
    Host.signIn(app)
    println("\n== Health Connect stand-in: ${HealthConnectStandIn.grantedPermissions.size} read permissions granted, records stored for $yesterdayName and today")

    for (event in listOf("EffortCalculationStart", "EffortCalculationProgress", "EffortCalculationEnd")) {
      host.invoke("HealthModule", "addListener", event)
      host.addJsListener(event) { payload -> println("  event $event ${payload ?: ""}") }
    }
    println("\n== HealthModule, called as JavaScript calls it")
    call(host, "init")
    call(host, "calculateEffort")
    call(host, "calculateEffortForDay", yesterdayName)
    call(host, "calculateRecovery", yesterdayName, true)
    call(host, "findNewActivities")
    call(host, "isBackgroundReadSupported")
    call(host, "hasBackgroundPermission")
    val request = host.invoke("HealthModule", "requestBackgroundPermission")
    HealthConnectStandIn.answerPermissionRequest(activity)
    println("requestBackgroundPermission (granted on Health Connect's screen) -> ${Host.await(request)}")
    call(host, "hasBackgroundPermission")

    println("\n== Widgets")
    val manager = AppWidgetManager.getInstance(app)
    fun widget(id: Int): View = shadowOf(manager).getViewFor(id)!!
    val todayWide = Host.placeWidget(app, TodayWidgetProvider::class.java, 250)
    val todayNarrow = Host.placeWidget(app, TodayWidgetProvider::class.java, 110)
    val boardsWide = Host.placeWidget(app, BoardsWidgetProvider::class.java, 250)
    describe(app, "Boards widget before its first refresh", widget(boardsWide))
    for (work in Host.runQueuedWork(app)) println("work ${work.tags.first { it.startsWith("com.") }.substringAfterLast('.')}: ${work.state}")
    val boardsStacked = Host.placeWidget(app, BoardsWidgetProvider::class.java, 140, 250)
    describe(app, "Today widget, wide", widget(todayWide))
    describe(app, "Today widget, narrow", widget(todayNarrow))
    describe(app, "Boards widget, side by side", widget(boardsWide))
    describe(app, "Boards widget, stacked", widget(boardsStacked))
    widget(boardsWide).findViewById<View>(R.id.boards_tile2)!!.performClick()
    val tap = shadowOf(app).nextStartedActivity
    println("tap on the second tile opens ${tap.component?.className} with ${tap.data}")

    println("\n== What the server received")
    AppServer.received.forEach { println("  ${it.take(200)}") }
  }

  private fun call(host: ReactHost, method: String, vararg args: Any?) {
    val outcome = runCatching { Host.await(host.invoke("HealthModule", method, *args)) }
    println("$method(${args.joinToString()}) -> ${outcome.getOrElse { "rejected: $it" }}")
  }

  private fun storeHealthRecords(now: Instant, today: Instant, yesterday: Instant) {
    HealthConnectStandIn.featureStatus[HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND] =
        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    HealthConnectStandIn.grantedPermissions.addAll(Host.READ_PERMISSIONS)
    // Each night: asleep from 23:00 to the wake-up, heart rate 52-60 and HRV 55-65 ms. Today's
    // wake-up is 06:45, or earlier when the start runs in the small hours. Health Connect takes no
    // record from the future, so today's records stop at now.
    val wakeToday = maxOf(today.plusSeconds(60), minOf(today.plusSeconds(6 * 3600 + 2700), now.minusSeconds(80 * 60)))
    fun past(time: Instant) = time.takeIf { it < now }
    fun heartRate(from: Instant, to: Instant, step: Long, bpm: (Instant) -> Long) =
        HealthData.every(from, minOf(to, now), step).takeIf { it.isNotEmpty() }?.let { HealthData.heartRate(it, bpm) }
    val records =
        listOf(yesterday to yesterday.plusSeconds(7 * 3600), today to wakeToday).flatMap { (day, wake) ->
          val bed = day.minusSeconds(3600)
          val day12 = minOf(day.plusSeconds(12 * 3600), now)
          val run = day.plusSeconds(17 * 3600)
          listOfNotNull(
              HealthData.sleep(bed, wake, listOf(Triple(bed, bed.plusSeconds(1800), SleepSessionRecord.STAGE_TYPE_AWAKE),
                  Triple(bed.plusSeconds(1800), wake, SleepSessionRecord.STAGE_TYPE_LIGHT))),
              heartRate(bed, wake, 300) { 52L + it.epochSecond / 300 % 9 },
              past(bed.plusSeconds(3 * 3600))?.let { HealthData.hrv(it, 55.0) },
              past(bed.plusSeconds(5 * 3600))?.let { HealthData.hrv(it, 65.0) },
              past(day.plusSeconds(8 * 3600))?.let { HealthData.restingHeartRate(it, 58) },
              // The day: walking at 95-110 bpm until noon, and a 45-minute run at 150 bpm from 17:00.
              heartRate(wake.plusSeconds(60), day12, 600) { 95L + it.epochSecond / 600 % 16 },
              heartRate(run, run.plusSeconds(2700), 120) { 150 },
              past(run.plusSeconds(2700))?.let { HealthData.exercise(run, it, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING) },
              HealthData.steps(wake, day12, 7400).takeIf { wake < day12 },
              HealthData.totalCalories(day, day12, 1450.0),
          )
        }
    runBlocking { HealthConnectStandIn.client.insertRecords(records) }
  }

  /** Prints each view with an id: its text and colour, or its bitmap's size, or that it is hidden. */
  private fun describe(app: Application, title: String, root: View) {
    val layout = app.resources.getResourceEntryName(root.sourceLayoutResId)
    println("$title ($layout):")
    fun walk(view: View, hidden: Boolean) {
      val gone = hidden || view.visibility != View.VISIBLE
      if (view === root || view.id > 0) {
        val name = if (view.id > 0) app.resources.getResourceEntryName(view.id) else "root"
        val shown =
            when {
              gone -> "hidden"
              view is TextView -> "\"${view.text}\" " + "#%08X".format(view.currentTextColor)
              view is ImageView -> view.drawable?.let { "image ${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: "image"
              else -> "shown"
            }
        println("  $name: $shown")
      }
      if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it), gone) }
    }
    walk(root, false)
  }
}
