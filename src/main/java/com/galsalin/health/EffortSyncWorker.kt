/*
 * Runs HealthCalculator from WorkManager without a UI, on the IO dispatcher. doWork checks, in
 * order, Health Connect availability, a stored auth token and heart-rate read permission. It then
 * builds HealthQueries and a HealthCalculator with a no-op event sink and runs calculateEffort
 * before findNewActivities. schedule and cancel in the companion both use UNIQUE_NAME, so they
 * address the same job.
 */
package com.galsalin.health

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Periodic background sync, scheduled every 15 minutes when a network is connected.
 *
 * If Health Connect is available, a user is logged in and heart-rate read permission is granted,
 * calculates effort and looks for newly recorded activities. Skips silently otherwise. A missing
 * background-read permission is only logged. Failures are retried.
 */
class EffortSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

  override suspend fun doWork(): Result =
      withContext(Dispatchers.IO) {
        val ctx = applicationContext

        // Guard: Health Connect must be available.
        val sdkStatus = HealthConnectClient.getSdkStatus(ctx)
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
          Log.w(TAG, "Health Connect unavailable (status=$sdkStatus) — skipping")
          // Skipped states return success rather than retry, so nothing is re-attempted early; the
          // next periodic run checks again.
          return@withContext Result.success()
        }

        // Guard: user must be logged in.
        val auth = HealthAuth(ctx)
        if (auth.readAuthToken().isNullOrEmpty()) {
          Log.d(TAG, "no auth token — user logged out, skipping")
          return@withContext Result.success()
        }

        // Only the steps after the token check sit inside this try. Any Exception from the client,
        // the permission lookup or the calculator becomes retry, so WorkManager runs the job
        // again.
        try {
          val client = HealthConnectClient.getOrCreate(ctx)

          // Guard: heart-rate read permission must be granted.
          val granted = client.permissionController.getGrantedPermissions()
          if (!granted.contains(
                  HealthPermission.getReadPermission(HeartRateRecord::class),
              )) {
            Log.w(TAG, "heart-rate read permission not granted — skipping")
            return@withContext Result.success()
          }
          if (!granted.contains(BACKGROUND_READ_PERMISSION)) {
            Log.w(TAG, "background read permission not granted — background runs will be limited")
          }

          val queries = HealthQueries(client)
          val calculator =
              HealthCalculator(ctx, auth, queries, emitter = NoopEffortEventSink)

          // An exception here skips findNewActivities for this attempt.
          calculator.calculateEffort()
          calculator.findNewActivities()

          Log.d(TAG, "effort sync complete")
          Result.success()
        } catch (e: Exception) {
          Log.w(TAG, "effort sync failed: ${e.message}", e)
          Result.retry()
        }
      }

  companion object {
    const val UNIQUE_NAME = "effort-sync"
    private const val TAG = "EffortSyncWorker"
    private const val INTERVAL_MINUTES = 15L
    const val BACKGROUND_READ_PERMISSION = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND

    fun schedule(context: Context) {
      val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

      val request =
          PeriodicWorkRequestBuilder<EffortSyncWorker>(INTERVAL_MINUTES, TimeUnit.MINUTES)
              .setConstraints(constraints)
              .build()

      // KEEP leaves an already-enqueued job with this name untouched, so repeated calls neither
      // reset the interval nor add duplicate work.
      WorkManager.getInstance(context)
          .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)

      Log.d(TAG, "scheduled periodic effort sync every $INTERVAL_MINUTES min")
    }

    fun cancel(context: Context) {
      // Cancels the same unique name that schedule enqueues under.
      WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
    }
  }
}
