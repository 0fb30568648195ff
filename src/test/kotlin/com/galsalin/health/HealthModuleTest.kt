/*
 * Drives HealthModule through the React host against records inserted into HealthConnectStandIn's
 * client. It checks what the module posts to AppServer and what it saves in preferences. The tests
 * cover init and the periodic sync it schedules, effort calculation from the saved marker,
 * single-day recalculation, recovery for a night with its repeat and throttle rules, activity
 * discovery, background-read permission and stopping the sync. Most tests call init first, because
 * some calls reject or report false before it.
 */
package com.galsalin.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galsalin.HostTest
import com.galsalin.host.AppServer
import com.galsalin.host.HealthConnectStandIn
import com.galsalin.host.HealthData
import com.galsalin.host.Host
import com.galsalin.widget.WidgetData
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.zone.ZoneOffsetTransition
import java.time.zone.ZoneRules
import java.time.zone.ZoneRulesProvider
import java.util.NavigableMap
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.TreeMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthModuleTest : HostTest() {
  /**
   * Info for each job under the sync's unique name; an empty list means no sync was ever enqueued.
   */
  private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(EffortSyncWorker.UNIQUE_NAME).get()

  /**
   * The ISO instant that calculateEffort resumes from, or null if none is saved.
   */
  private fun marker() = calculatorPrefs.getString("last_effort_calculation", null)

  /**
   * Offsets by fractional hours: at(today, 0.2) is 00:12, and a negative value reaches back into
   * the previous day.
   */
  private fun at(day: Instant, hours: Double): Instant = day.plusSeconds((hours * 3600).toLong())

  /** The reading times (epoch ms) of each POST /effort. */
  private fun postedReadingTimes() =
      posted("/effort").map { post -> post.getJSONArray("readings").let { r -> (0 until r.length()).map { r.getJSONObject(it).getLong("time") } } }

  @Test
  fun `init resolves false without Health Connect, else schedules the sync and opens settings for missing permissions`() {
    HealthConnectStandIn.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
    // With the SDK unavailable, init resolves false and no sync job exists.
    assertEquals(false, call("init"))
    assertTrue(syncWork().isEmpty())

    HealthConnectStandIn.sdkStatus = HealthConnectClient.SDK_AVAILABLE
    // With one read permission missing, init still resolves true and schedules the sync, but it
    // also opens Health Connect's settings screen.
    HealthConnectStandIn.grantedPermissions.remove(Host.READ_PERMISSIONS.first())
    assertEquals(true, call("init"))
    assertEquals(WorkInfo.State.ENQUEUED, syncWork().single().state)
    // The next activity started on the app's shadow must be that settings intent, matched by its
    // action string.
    assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun `calculateEffort posts today from midnight, moves the marker past the last reading and feeds the Today widget`() {
    // Before init, calculateEffort rejects with calc_error.
    assertEquals("calc_error", rejection("calculateEffort"))
    call("init")
    // The two readings are at 00:12 and 00:18 today; the later one decides where the marker moves.
    val readings = listOf(at(today, 0.2), at(today, 0.3))
    insert(HealthData.heartRate(readings) { 120 }, HealthData.steps(today, at(today, 1.0), 500))
    val events = mutableListOf<String>()
    // Each event is registered on the module with addListener and on the JS side with a listener
    // that records its name in order.
    for (name in listOf("EffortCalculationStart", "EffortCalculationProgress", "EffortCalculationEnd")) {
      call("addListener", name)
      host.addJsListener(name) { events.add(name) }
    }

    // Without the total-energy permission, energy comes from active calories alone.
    HealthConnectStandIn.grantedPermissions.remove(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))
    // These 80 active calories are then posted as burnedCalories, since total energy can no longer
    // be read.
    insert(HealthData.activeCalories(today, at(today, 1.0), 80.0))

    assertEquals(true, call("calculateEffort"))
    val post = posted("/effort").single()
    assertEquals(DateUtils.dayString(today), post.getString("day"))
    assertEquals(2, post.getJSONArray("readings").length())
    assertEquals(500, post.getLong("steps"))
    assertEquals(80.0, post.getDouble("burnedCalories"), 0.0)
    // The marker is one millisecond past the last reading (00:18:00.000 becomes 00:18:00.001), so
    // the next run starts after it.
    assertEquals(DateUtils.toIso(readings.last().plusMillis(1)), marker())
    val stored = JSONObject(WidgetData.prefs(app).getString(WidgetData.TODAY_EFFORT, null)!!)
    // The Today widget's saved summary must match the server's summary for today as JSON text.
    assertEquals(AppServer.summary(DateUtils.dayString(today)).toString(), stored.toString())
    assertEquals(listOf("EffortCalculationStart", "EffortCalculationProgress", "EffortCalculationEnd"), events)

    // After removeListeners no more events arrive, so a second run leaves the count at three.
    call("removeListeners", 0)
    call("calculateEffort")
    assertEquals(3, events.size)
  }

  @Test
  fun `calculateEffort caps back-fill at 30 days, starts at the marker and falls back to midnight without readings`() {
    call("init")
    // A marker 40 days back is cut to 30 days before today. That gives 31 daily posts, from that
    // day through today inclusive.
    calculatorPrefs.edit().putString("last_effort_calculation", DateUtils.toIso(today.minus(Duration.ofDays(40)))).commit()
    call("calculateEffort")
    val days = posted("/effort").map { it.getString("day") }
    assertEquals(31, days.size)
    assertEquals(DateUtils.dayString(today.minus(Duration.ofDays(30))), days.first())
    // With no readings at all, the marker falls back to today's midnight rather than staying 40
    // days back.
    assertEquals(DateUtils.toIso(today), marker())

    AppServer.received.clear()
    val twoDaysAgo = today.minus(Duration.ofDays(2))
    insert(HealthData.heartRate(listOf(at(twoDaysAgo, 14.0), at(twoDaysAgo, 15.0))) { 100 })
    // The marker at 14:30 sits between the 14:00 and 15:00 readings. The first of the three posts
    // (that day, yesterday and today) therefore carries only the 15:00 reading.
    calculatorPrefs.edit().putString("last_effort_calculation", DateUtils.toIso(at(twoDaysAgo, 14.5))).commit()
    call("calculateEffort")
    val posts = posted("/effort")
    assertEquals(3, posts.size)
    assertEquals(1, posts.first().getJSONArray("readings").length())

    // Across a clock change the ranges still step one local day at a time: from a marker at 23:30
    // the night before the short day, that day's noon reading is posted once.
    val saved = TimeZone.getDefault()
    // The default zone is swapped for the whole block; finally restores it so later tests run in
    // the usual zone.
    TimeZone.setDefault(springForwardZone())
    try {
      // The UTC date three days ago is the day on which springForwardZone's clocks jump an hour.
      val shortDay = LocalDate.now(ZoneOffset.UTC).minusDays(3)
      val noon = shortDay.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
      // 23:30 local time on the eve of that day, before the 02:00 jump.
      val marker = shortDay.minusDays(1).atTime(23, 30).atZone(ZoneId.systemDefault()).toInstant()
      insert(HealthData.heartRate(listOf(noon)) { 90 })
      calculatorPrefs.edit().putString("last_effort_calculation", DateUtils.toIso(marker)).commit()
      call("calculateEffort")
      // Counts the posts whose readings include noon; exactly one means that day was neither
      // skipped nor posted twice.
      assertEquals(1, postedReadingTimes().count { noon.toEpochMilli() in it })

      // The 30-day cap counts local days too, so a marker 40 days back still reaches today.
      AppServer.received.clear()
      // One second before now, so it falls in today's range only if the capped walk reaches today.
      val recent = now.minusSeconds(1)
      insert(HealthData.heartRate(listOf(recent)) { 95 })
      calculatorPrefs.edit().putString("last_effort_calculation", DateUtils.toIso(now.minus(Duration.ofDays(40)))).commit()
      call("calculateEffort")
      assertTrue(postedReadingTimes().any { recent.toEpochMilli() in it })
    } finally {
      TimeZone.setDefault(saved)
    }
  }

  /** A zone whose clocks went from UTC to UTC+1 at 02:00 three days ago (UTC dates). */
  private fun springForwardZone(): TimeZone {
    val id = "Test/SpringForward"
    // registerProvider throws for an id that is already registered, so the zone is registered once
    // per JVM and later calls reuse it.
    if (id !in ZoneId.getAvailableZoneIds()) {
      // At 02:00 UTC on that date the offset goes from UTC to +1, so that local day lasts 23
      // hours.
      val change = LocalDate.now(ZoneOffset.UTC).minusDays(3).atTime(2, 0)
      // Fixed standard offset UTC, a starting wall offset of UTC, and one wall-clock transition
      // with no recurring rules after it.
      val rules = ZoneRules.of(ZoneOffset.UTC, ZoneOffset.UTC, emptyList(),
          listOf(ZoneOffsetTransition.of(change, ZoneOffset.UTC, ZoneOffset.ofHours(1))), emptyList())
      ZoneRulesProvider.registerProvider(object : ZoneRulesProvider() {
        override fun provideZoneIds() = setOf(id)

        override fun provideRules(zoneId: String, forCaching: Boolean) = rules

        // Every zone id must map to at least one version of its rules; this one holds only these
        // rules.
        override fun provideVersions(zoneId: String): NavigableMap<String, ZoneRules> = TreeMap(mapOf("1" to rules))
      })
    }
    // A zero-offset SimpleTimeZone carrying the registered id. After TimeZone.setDefault,
    // ZoneId.systemDefault() resolves that id to the rules above.
    return SimpleTimeZone(0, id)
  }

  @Test
  fun `calculateEffortForDay posts one day with clear and keeps the marker, and rejects a bad day`() {
    call("init")
    // Readings at 09:00 and 09:30 yesterday, at 130.
    insert(HealthData.heartRate(listOf(at(yesterday, 9.0), at(yesterday, 9.5))) { 130 })
    // A watch that writes a record a minute fills more than one page of records.
    insert(*HealthData.every(yesterday, today, 60).map { HealthData.heartRate(listOf(it)) { 60 } }.toTypedArray())
    // The day is passed in the same form DateUtils.dayString produces.
    assertEquals(true, call("calculateEffortForDay", DateUtils.dayString(yesterday)))
    val post = posted("/effort").single()
    assertTrue(post.getBoolean("clear"))
    // The two 09:xx readings plus 24 × 60 per-minute ones; the count only reaches 1442 if every
    // page of records was read.
    assertEquals(2 + 24 * 60, post.getJSONArray("readings").length())
    // A single-day run leaves the effort marker unset.
    assertNull(marker())
    // A day string not in that form rejects with calc_error.
    assertEquals("calc_error", rejection("calculateEffortForDay", "16/12/2026"))
  }

  @Test
  fun `recovery posts once per night unless it changes, is throttled, waits for the user to be up, and force bypasses all`() {
    call("init")
    // Two days back, so the night that ends just now below is always another day.
    val night = today.minus(Duration.ofDays(2))
    val day = DateUtils.dayString(night)
    // Sleep from 23:00 to 07:00 is 480 minutes, HRV 50 and 70 average 60, and the 09:00 resting
    // record gives 58.
    insert(
        HealthData.sleep(at(night, -1.0), at(night, 7.0)),
        HealthData.hrv(at(night, 3.0), 50.0),
        HealthData.hrv(at(night, 5.0), 70.0),
        HealthData.restingHeartRate(at(night, 9.0), 58))
    call("calculateRecovery", day, false)
    val first = posted("/effort/recovery").single()
    assertEquals(480, first.getInt("sleepTimeInMinutes"))
    assertEquals(60.0, first.getDouble("sleepHrvAvg"), 0.0)
    assertEquals(58.0, first.getDouble("restingHr"), 0.0)

    // A repeat with the same data posts nothing. The longer sleep inserted right after is held
    // back too, because the last post was just made. Force posts the 540-minute night anyway.
    call("calculateRecovery", day, false)
    insert(HealthData.sleep(at(night, -1.0), at(night, 8.0)))
    call("calculateRecovery", day, false)
    assertEquals(1, posted("/effort/recovery").size)
    call("calculateRecovery", day, true)
    assertEquals(540, posted("/effort/recovery").last().getInt("sleepTimeInMinutes"))

    // An hour later the same night has a new HRV reading, so the changed average is posted.
    val signatures = JSONObject(calculatorPrefs.getString("recovery_signatures", null)!!)
    signatures.getJSONObject(day).put("postedAt", now.epochSecond - 3600)
    calculatorPrefs.edit().putString("recovery_signatures", signatures.toString()).commit()
    insert(HealthData.hrv(at(night, 6.0), 90.0))
    call("calculateRecovery", day, false)
    assertEquals(70.0, posted("/effort/recovery").last().getDouble("sleepHrvAvg"), 0.0)

    // A night that ended ten minutes ago counts once 150 steps show the user is up.
    val wake = now.minus(Duration.ofMinutes(10))
    val wakeDay = DateUtils.startOfDay(wake)
    // Right after waking with no steps, the first call posts nothing, so the count stays at three.
    insert(HealthData.sleep(at(wakeDay, -1.0), wake))
    call("calculateRecovery", DateUtils.dayString(wakeDay), false)
    assertEquals(3, posted("/effort/recovery").size)
    // 200 steps between waking and now is past the threshold, so the same day now posts.
    insert(HealthData.steps(wake, now, 200))
    call("calculateRecovery", DateUtils.dayString(wakeDay), false)
    assertEquals(4, posted("/effort/recovery").size)
  }

  @Test
  fun `recovery reads the longest night ending in the day, its asleep stages, and the night resting-HR rule`() {
    call("init")
    val day = DateUtils.dayString(yesterday)
    // Bedtime at 23:00 the evening before.
    val bed = at(yesterday, -1.0)
    // The 8-hour main session has one awake hour and six deep hours, so only the 360 asleep
    // minutes count. It beats the 3.5-hour and 1-hour sessions, and the 14.5-hour one ends at the
    // next midnight, outside the day.
    insert(
        HealthData.sleep(bed, at(yesterday, 7.0), listOf(
            Triple(bed, at(yesterday, 0.0), SleepSessionRecord.STAGE_TYPE_AWAKE),
            Triple(at(yesterday, 0.0), at(yesterday, 6.0), SleepSessionRecord.STAGE_TYPE_DEEP))),
        // Shorter sessions that end in the day, one read before the night and one after it, and a
        // longer one that ends at the next midnight, in the next day.
        HealthData.sleep(at(yesterday, -3.0), at(yesterday, 0.5)),
        HealthData.sleep(at(yesterday, 8.0), at(yesterday, 9.0)),
        HealthData.sleep(at(yesterday, 9.5), at(today, 0.0)),
        HealthData.restingHeartRate(at(yesterday, 9.0), 58),
        HealthData.heartRate(HealthData.every(bed, at(yesterday, 0.0), 400)) { 50 })
    // Force is set so that neither post here is held back by the repeat or throttle rules.
    call("calculateRecovery", day, true)
    assertEquals(360, posted("/effort/recovery").single().getInt("sleepTimeInMinutes"))
    // The readings of 50 lie only in the awake hour, so the 09:00 record of 58 is posted.
    assertEquals(58.0, posted("/effort/recovery").single().getDouble("restingHr"), 0.0)

    // Readings every ten minutes through the deep stage: epochSecond / 600 % 2 alternates 0 and 1,
    // giving 60 and 56. With these in place the posted resting rate becomes 50.
    insert(HealthData.heartRate(HealthData.every(at(yesterday, 1.0), at(yesterday, 6.0), 600)) { 60L - it.epochSecond / 600 % 2 * 4 })
    call("calculateRecovery", day, true)
    assertEquals(50.0, posted("/effort/recovery").last().getDouble("restingHr"), 0.0)
  }

  @Test
  fun `findNewActivities posts sessions with two heart-rate readings and moves its marker`() {
    call("init")
    val start = now.minus(Duration.ofHours(1))
    // The marker is an hour ago, so both sessions start after it.
    calculatorPrefs.edit().putString("last_activity_calculation", DateUtils.toIso(start)).commit()
    val run = HealthData.exercise(at(start, 0.1), at(start, 0.5), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING)
    val yoga = HealthData.exercise(at(start, 0.6), at(start, 0.9), ExerciseSessionRecord.EXERCISE_TYPE_YOGA)
    // The run contains two heart-rate readings and the yoga session only one, so only the run is
    // posted.
    insert(run, yoga,
        HealthData.heartRate(listOf(at(start, 0.2), at(start, 0.3))) { 150 },
        HealthData.heartRate(listOf(at(start, 0.7))) { 80 })
    call("findNewActivities")
    val activity = posted("/activity").single()
    assertEquals("RUNNING", activity.getString("type"))
    assertEquals(DateUtils.toIso(run.endTime), activity.getString("endDate"))
    assertEquals(2, activity.getJSONArray("readings").length())
    // The marker moves to the run's end rather than the later yoga end, and a second call still
    // posts nothing new.
    assertEquals(DateUtils.toIso(run.endTime), calculatorPrefs.getString("last_activity_calculation", null))
    call("findNewActivities")
    assertEquals(1, posted("/activity").size)
  }

  @Test
  fun `background read is requested on Health Connect's screen, with its rejections`() {
    // Before init, support reports false and a request rejects with not_initialized.
    assertEquals(false, call("isBackgroundReadSupported"))
    assertEquals("not_initialized", rejection("requestBackgroundPermission"))
    call("init")
    assertEquals(false, call("isBackgroundReadSupported"))
    // After init, without the background-read feature, support is still false and a request
    // rejects with bg_unsupported.
    assertEquals("bg_unsupported", rejection("requestBackgroundPermission"))

    HealthConnectStandIn.featureStatus[HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND] =
        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    // While the activity is paused there is nothing to launch Health Connect's screen from, so the
    // request rejects with no_activity.
    activity.pause()
    assertEquals("no_activity", rejection("requestBackgroundPermission"))
    activity.resume()
    assertEquals(false, call("hasBackgroundPermission"))
    // The first request is left pending. A second request made while it waits rejects with
    // in_progress, and answering on the activity resolves the first with true.
    val request = host.invoke("HealthModule", "requestBackgroundPermission")
    assertEquals("in_progress", rejection("requestBackgroundPermission"))
    HealthConnectStandIn.answerPermissionRequest(activity.get())
    assertEquals(true, Host.await(request))
    assertEquals(true, call("hasBackgroundPermission"))
  }

  @Test
  fun `stopSync cancels the periodic sync`() {
    call("init")
    call("stopSync")
    // stopSync cancels the same unique work that init enqueued, so its one entry is CANCELLED.
    assertEquals(WorkInfo.State.CANCELLED, syncWork().single().state)
  }
}
