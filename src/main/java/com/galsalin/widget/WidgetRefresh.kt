/*
 * Schedules background refresh of a widget through WorkManager. start queues one run now that
 * needs a network, plus a unique periodic run every 30 minutes. stop cancels only the periodic
 * work queued under that name.
 */
package com.galsalin.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object WidgetRefresh {
  /** Enqueue an immediate refresh plus a periodic one while the widget exists. */
  fun start(context: Context, worker: Class<out ListenableWorker>, name: String) {
    val constraints =
      Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    val workManager = WorkManager.getInstance(context)
    workManager.enqueue(OneTimeWorkRequest.Builder(worker).setConstraints(constraints).build())
    // UPDATE keeps one periodic job per name, so calling start again does not add a second
    // schedule.
    workManager.enqueueUniquePeriodicWork(
      name,
      ExistingPeriodicWorkPolicy.UPDATE,
      PeriodicWorkRequest.Builder(worker, 30L, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build(),
    )
  }

  fun stop(context: Context, name: String) {
    WorkManager.getInstance(context).cancelUniqueWork(name)
  }
}
