// The host program's part that a device and its launcher would play around the app on Robolectric:
// WorkManager set up as the system would start it (work-testing's driver standing in for the job
// scheduler), the user's sign-in, waiting for what the JavaScript side waits for, and placing and
// resizing widgets as the launcher does.
package com.galsalin.host

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.ExecutionListener
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galsalin.health.HealthAuth
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers

object Host {
  /** Every read permission the app asks for, as the user grants them on Health Connect's screen. */
  val READ_PERMISSIONS =
      listOf(HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class, RestingHeartRateRecord::class,
          SleepSessionRecord::class, StepsRecord::class, ActiveCaloriesBurnedRecord::class,
          TotalCaloriesBurnedRecord::class, ExerciseSessionRecord::class)
          .map { HealthPermission.getReadPermission(it) }

  /** The application Robolectric created from the manifest, with WorkManager, Health Connect and the server fresh. */
  fun start(): Application {
    val app = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        Configuration.Builder().setExecutor(SynchronousExecutor()).setMinimumLoggingLevel(Log.INFO).build(),
    )
    HealthConnectStandIn.reset()
    AppServer.start()
    AppServer.reset()
    // Robolectric hands an explicit broadcast to every manifest receiver whose filter matches its
    // action; Android gives it to the named component alone. The widget providers are registered
    // again without a filter, so they get only what is sent to them by name, as on a device.
    for (wrapper in shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }) {
      app.unregisterReceiver(wrapper.broadcastReceiver)
      app.registerReceiver(wrapper.broadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
    }
    // The host enables a provider when its first widget is placed, which Robolectric does only for the first provider.
    ReflectionHelpers.setStaticField(ShadowAppWidgetManager::class.java, "isWidgetsEnabled", true)
    return app
  }

  /** Stores a fresh sign-in's tokens where the app's login keeps them. */
  fun signIn(context: Context) {
    val (access, refresh) = AppServer.signIn()
    context.getSharedPreferences(HealthAuth.PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString(HealthAuth.AUTH_TOKEN_KEY, access)
        .putString(HealthAuth.REFRESH_TOKEN_KEY, refresh)
        .commit()
  }

  /** Waits for [future] while the main looper runs; a rejection or failure is thrown as its cause. */
  fun <T> await(future: Future<T>, seconds: Long = 30): T {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      try {
        return future.get(20, TimeUnit.MILLISECONDS).also { shadowOf(Looper.getMainLooper()).idle() }
      } catch (e: TimeoutException) {
        continue
      } catch (e: ExecutionException) {
        shadowOf(Looper.getMainLooper()).idle()
        throw e.cause!!
      }
    }
    throw TimeoutException("no answer in $seconds s")
  }

  /** Runs every enqueued piece of work as if its constraints and period were met, until each has run once. */
  fun runQueuedWork(context: Context): List<WorkInfo> {
    val workManager = WorkManager.getInstance(context)
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    val queued = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
    // A run can start on the thread that finishes the one before it, after this returns, so each
    // run is awaited until WorkManager reports it executed.
    val executed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val listener = ExecutionListener { id, _ -> executed.add(id.workSpecId) }
    val processor = WorkManagerImpl.getInstance(context).processor
    processor.addExecutionListener(listener)
    for (info in queued) {
      if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
      driver.setAllConstraintsMet(info.id)
    }
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    while (!executed.containsAll(queued.map { it.id.toString() })) {
      check(System.nanoTime() < deadline) { "work still running" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    processor.removeExecutionListener(listener)
    shadowOf(Looper.getMainLooper()).idle()
    return queued.map { workManager.getWorkInfoById(it.id).get()!! }
  }

  /** Places a widget of [provider] at [widthDp] wide, as the launcher does; returns its id. */
  fun placeWidget(context: Context, provider: Class<out AppWidgetProvider>, widthDp: Int, heightDp: Int = 180): Int {
    // The launcher shows the initial layout that the provider's widget info names.
    val receiver = context.packageManager.getReceiverInfo(ComponentName(context, provider), PackageManager.GET_META_DATA)
    val info = context.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
    while (info.name != "appwidget-provider") info.next()
    val initialLayout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
    val manager = AppWidgetManager.getInstance(context)
    val first = manager.getAppWidgetIds(ComponentName(context, provider)).isEmpty()
    val id = shadowOf(manager).createWidget(provider, initialLayout)
    if (first) send(context, provider, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
    resizeWidget(context, provider, id, widthDp, heightDp)
    return id
  }

  fun resizeWidget(context: Context, provider: Class<out AppWidgetProvider>, id: Int, widthDp: Int, heightDp: Int) {
    val options =
        Bundle().apply {
          putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
          putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        }
    AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options)
    send(
        context,
        provider,
        Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options),
    )
  }

  /** Removes the last widget of [provider], as the launcher does. */
  fun removeLastWidget(context: Context, provider: Class<out AppWidgetProvider>) {
    send(context, provider, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
  }

  private fun send(context: Context, provider: Class<out AppWidgetProvider>, intent: Intent) {
    context.sendBroadcast(intent.setComponent(ComponentName(context, provider)))
    shadowOf(Looper.getMainLooper()).idle()
  }
}
