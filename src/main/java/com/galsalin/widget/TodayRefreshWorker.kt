package com.galsalin.widget

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.galsalin.health.DateUtils
import com.galsalin.health.HealthAuth

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the "Today" widget's numbers in the background.
 *
 * Fetches today's effort and hands it to [WidgetBridge], which updates the
 * widget. On failure the error is logged and the widget is redrawn from its
 * saved data; the work always reports success.
 */
class TodayRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The health request is network I/O, so it runs off the main thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val day = DateUtils.dayString(Instant.now())
            val json = HealthAuth(applicationContext).getJson("${EFFORT_URL}/$day")
            WidgetBridge.updateToday(applicationContext, json)
        } catch (e: Exception) {
            // Keep whatever was last saved; just redraw the widget.
            Log.w(UNIQUE_NAME, "refresh failed: ${e.message}")
            WidgetBridge.notifyWidget(applicationContext, TodayWidgetProvider::class.java)
        }
        // Success is reported even after a failure, so WorkManager never retries this run. The
        // next scheduled run is the only retry.
        Result.success()
    }

    companion object {
        /**
         * This name also serves as the log tag.
         */
        const val UNIQUE_NAME = "today-refresh"
        private const val EFFORT_URL = "https://readings.fitness-app.example/effort"
    }
}
