/*
 * Base for the host-level tests. Before each test it starts the app, resumes MainActivity, grants
 * every read permission that Host lists and signs in. Subclasses drive HealthModule through the
 * React host's invoke and wait on the promise with Host.await. They read back the records they
 * inserted, what AppServer received and what the module saved in shared preferences.
 */
package com.galsalin

import android.app.Application
import android.content.Context
import androidx.health.connect.client.records.Record
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.PromiseRejection
import com.galsalin.health.DateUtils
import com.galsalin.host.AppServer
import com.galsalin.host.HealthConnectStandIn
import com.galsalin.host.Host
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertThrows
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The app started on the host, signed in, with every read permission granted and MainActivity resumed. */
abstract class HostTest {
  lateinit var app: Application
  lateinit var host: ReactHost
  lateinit var activity: ActivityController<MainActivity>
  /**
   * Taken once per test instance and cut to whole seconds; today and yesterday are derived from
   * it, so all three agree.
   */
  val now: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
  val today: Instant = DateUtils.startOfDay(now)
  val yesterday: Instant = today.minus(Duration.ofDays(1))

  @Before
  fun startApp() {
    // Host.start must run first, because the activity and the React host below both come from the
    // application it returns.
    app = Host.start()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    host = (app as ReactApplication).reactHost
    // Permissions are granted after the activity is resumed, so tests can still remove one before
    // calling init.
    HealthConnectStandIn.grantedPermissions.addAll(Host.READ_PERMISSIONS)
    Host.signIn(app)
  }

  /**
   * Invokes a HealthModule method by name and blocks until its promise settles. It returns the
   * resolved value and throws PromiseRejection if the promise is rejected.
   */
  fun call(method: String, vararg args: Any?): Any? = Host.await(host.invoke("HealthModule", method, *args))

  /**
   * Passes only if the call rejects, and returns the rejection code, such as calc_error.
   */
  fun rejection(method: String, vararg args: Any?): String =
      assertThrows(PromiseRejection::class.java) { call(method, *args) }.code

  /**
   * insertRecords suspends, so the insert is run blocking; all records go in one call.
   */
  fun insert(vararg records: Record) = runBlocking { HealthConnectStandIn.client.insertRecords(records.toList()) }

  /** The bodies the server received on POST [path]. */
  fun posted(path: String): List<JSONObject> =
      AppServer.received.filter { it.startsWith("POST ") && it.split(" ")[2] == path }.map { JSONObject(it.substringAfter(" $path ")) }

  /**
   * The module's own preferences file, holding last_effort_calculation, last_activity_calculation
   * and recovery_signatures.
   */
  val calculatorPrefs get() = app.getSharedPreferences("galsalin_health", Context.MODE_PRIVATE)
}
