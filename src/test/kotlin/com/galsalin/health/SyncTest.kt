/*
 * Runs the queued background sync through Host and checks which requests reach AppServer. It
 * checks that the sync posts effort and activities from their markers and sends nothing when
 * signed out or without permissions. It also checks that a failed token refresh turns into a
 * retry, and that an expired access token is refreshed once and the request sent again.
 */
package com.galsalin.health

import android.content.Context
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.work.WorkInfo
import com.galsalin.HostTest
import com.galsalin.host.AppServer
import com.galsalin.host.HealthConnectStandIn
import com.galsalin.host.HealthData
import com.galsalin.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : HostTest() {
  /**
   * Runs whatever work is queued and expects exactly one job, the sync that init enqueued.
   */
  private fun runSync(): WorkInfo = Host.runQueuedWork(app).single()

  /** Each request the server received as "METHOD path". */
  private fun requests() = AppServer.received.map { it.split(" ").let { (method, _, path) -> "$method $path" } }

  @Test
  fun `the scheduled sync calculates effort and finds activities, and skips when signed out or without heart-rate access`() {
    call("init")
    calculatorPrefs.edit().putString("last_activity_calculation", DateUtils.toIso(now.minusSeconds(3600))).commit()
    insert(
        HealthData.heartRate(listOf(now.minusSeconds(1800), now.minusSeconds(1500))) { 140 },
        HealthData.exercise(now.minusSeconds(2400), now.minusSeconds(1200), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING))
    // A run attempt count of 0 means the job finished without asking for a retry.
    assertEquals(0, runSync().runAttemptCount)
    assertEquals(1, posted("/effort").size)
    assertEquals(1, posted("/activity").size)

    // Each period runs again from the marker; signed out or without heart-rate access it sends nothing.
    AppServer.received.clear()
    runSync()
    assertEquals(1, posted("/effort").size)
    AppServer.received.clear()
    // Clearing the auth preferences signs the user out.
    app.getSharedPreferences(HealthAuth.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
    runSync()
    Host.signIn(app)
    // Signed back in but with no permissions, so heart rate cannot be read.
    HealthConnectStandIn.grantedPermissions.clear()
    runSync()
    // Neither of the last two runs sent any request.
    assertEquals(emptyList<String>(), AppServer.received)
  }

  @Test
  fun `a failing sync asks for a retry`() {
    call("init")
    AppServer.expireAccessTokens()
    app.getSharedPreferences(HealthAuth.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(HealthAuth.REFRESH_TOKEN_KEY, "unknown").commit()
    // The access token is expired and the server does not know the refresh token, so the refresh
    // fails and the worker asks for a retry.
    assertEquals(1, runSync().runAttemptCount)
  }

  @Test
  fun `an expired token is refreshed once and the request retried, and a refused refresh rejects the job`() {
    call("init")
    val prefs = app.getSharedPreferences(HealthAuth.PREFS_NAME, Context.MODE_PRIVATE)
    val before = prefs.getString(HealthAuth.AUTH_TOKEN_KEY, null)
    AppServer.expireAccessTokens()
    AppServer.received.clear()
    val day = DateUtils.dayString(yesterday)
    assertEquals(true, call("calculateEffortForDay", day))
    // The first effort post is refused, a single refresh follows, and the same day is posted
    // again.
    assertEquals(listOf("POST /effort", "POST /refresh", "POST /effort"), requests())
    assertEquals(day, posted("/effort").last().getString("day"))
    // The refreshed access token replaced the saved one.
    assertNotEquals(before, prefs.getString(HealthAuth.AUTH_TOKEN_KEY, null))

    AppServer.expireAccessTokens()
    AppServer.received.clear()
    prefs.edit().putString(HealthAuth.REFRESH_TOKEN_KEY, "unknown").commit()
    assertEquals("calc_error", rejection("calculateEffortForDay", day))
    // With the refresh refused there is no second effort post, and the promise rejects with
    // calc_error.
    assertEquals(listOf("POST /effort", "POST /refresh"), requests())
  }
}
