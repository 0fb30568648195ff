package com.galsalin.health

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads health data from Health Connect and serialises it into JSON shapes
 * for the JS layer.
 *
 * Implementation notes:
 * - Steps / energy use the Health Connect aggregation API.
 * - Heart rate and HRV come from HeartRateRecord / HeartRateVariabilityRmssdRecord.
 * - Sleep is derived per night: pick the longest SleepSessionRecord that *ends* within the day.
 * - Workout `locations` are always an empty array; the field is present so the JS shape
 *   doesn't need special-casing.
 *
 * @param client Connected Health Connect client.
 */
class HealthQueries(
    private val client: HealthConnectClient,
) {

    companion object {
        private const val TAG = "HealthModule.Queries"

        /** Fixed window around midnight used to look for the night's sleep sessions. */
        private val SLEEP_WINDOW_EVENING: Duration = Duration.ofHours(6) // 18:00 prior day
        private val SLEEP_WINDOW_MORNING: Duration = Duration.ofHours(12) // 12:00 of the day

        /** Sleep stage constants we count as "asleep" for the duration aggregate. */
        private val ASLEEP_STAGES = setOf(
            SleepSessionRecord.STAGE_TYPE_LIGHT,
            SleepSessionRecord.STAGE_TYPE_DEEP,
            SleepSessionRecord.STAGE_TYPE_REM,
            SleepSessionRecord.STAGE_TYPE_SLEEPING
        )

        /**
         * This is the minimum number of positive sleep-window readings before they replace the
         * daily resting record.
         */
        private const val NIGHT_RHR_MIN_READINGS = 10
    }

    /**
     * When no session qualifies, minutes is 0 and both start and end are null.
     */
    data class SleepInfo(
        val minutes: Long,
        val start: Instant?,
        val end: Instant?,
    )

    // ── Heart rate ──────────────────────────────────────────────────────────

    suspend fun getHeartRate(from: Instant, to: Instant): JSONArray {
        // A response holds one page of records; its token asks for the next until none is left.
        val records = ArrayList<HeartRateRecord>()
        var pageToken: String? = null
        do {
            val request = ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(from, to),
                pageToken = pageToken
            )
            val response = client.readRecords(request)
            records.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        val arr = JSONArray()
        // Each HeartRateRecord contains many {time, beatsPerMinute} samples.
        // Filter samples inside the requested window — records can straddle it.
        for (record in records) {
            for (sample in record.samples) {
                // Samples are kept in the half-open range from `from` up to `to`, so a sample
                // stamped exactly at `to` is dropped. This keeps adjacent windows from sharing a
                // sample.
                if (sample.time < from || sample.time >= to) continue
                arr.put(JSONObject().apply {
                    put("value", sample.beatsPerMinute)
                    put("time", sample.time.toEpochMilli())
                })
            }
        }
        return arr
    }

    // ── HRV (RMSSD) ─────────────────────────────────────────────────────────

    suspend fun getHeartRateVariability(from: Instant, to: Instant): JSONArray {
        val request = ReadRecordsRequest(
            recordType = HeartRateVariabilityRmssdRecord::class,
            timeRangeFilter = TimeRangeFilter.between(from, to)
        )
        val response = client.readRecords(request)
        val arr = JSONArray()
        for (record in response.records) {
            arr.put(JSONObject().apply {
                // The RMSSD value is in milliseconds.
                put("value", record.heartRateVariabilityMillis)
                put("time", record.time.toEpochMilli())
            })
        }
        return arr
    }

    suspend fun getAverageHrv(from: Instant, to: Instant): Double {
        val data = getHeartRateVariability(from, to)
        // An empty result returns 0.0 instead of dividing by zero. The same 0.0 is returned when
        // there is no data.
        if (data.length() == 0) return 0.0
        var sum = 0.0
        for (i in 0 until data.length()) {
            sum += data.getJSONObject(i).optDouble("value", 0.0)
        }
        return sum / data.length()
    }

    // ── Resting HR ──────────────────────────────────────────────────────────

    suspend fun getRestingHeartRate(dayStart: Instant): Double {
        // The next local midnight, so a 23 h or 25 h day is covered whole.
        val dayEnd = DateUtils.endOfDay(dayStart).plusMillis(1)
        val timeRange = TimeRangeFilter.between(dayStart, dayEnd)
        val request = ReadRecordsRequest(
            recordType = RestingHeartRateRecord::class,
            timeRangeFilter = timeRange
        )
        val response = client.readRecords(request)
        // Only the first returned record is used. With no record, the result is 0.0.
        return response.records.firstOrNull()?.beatsPerMinute?.toDouble() ?: 0.0
    }

    /**
     * Resting heart rate for a sleep window — the lowest readings during sleep.
     *
     * Averages the lowest tenth (at least three) of the positive heart-rate
     * readings inside the sleep window. Falls back to the daily
     * [RestingHeartRateRecord] when no sleep window is given or there are too
     * few readings.
     */
    suspend fun getNightRestingHeartRate(
        sleepStart: Instant?,
        sleepEnd: Instant?,
        dayStart: Instant,
    ): Double {
        // If either bound is missing, the sleep window is skipped entirely.
        if (sleepStart == null || sleepEnd == null) return getRestingHeartRate(dayStart)
        val hr = getHeartRate(sleepStart, sleepEnd)

        restingFromReadings(hr)?.let { return it }
        // No usable sleep-window data — try the daily record as a fallback.
        return getRestingHeartRate(dayStart)
    }

    /** Average of the lowest tenth (at least three) of the readings, or `null` if there are too few. */
    private fun restingFromReadings(hr: JSONArray): Double? {
        // Missing values default to 0.0 and are removed along with any non-positive reading, so
        // they never count toward the minimum.
        val values = (0 until hr.length())
            .map { hr.getJSONObject(it).optDouble("value", 0.0) }
            .filter { it > 0.0 }
        // With fewer than NIGHT_RHR_MIN_READINGS positive values, the result is null and the
        // caller falls back to the daily record.
        if (values.size < NIGHT_RHR_MIN_READINGS) return null
        val sorted = values.sorted()
        // Keeps at least three readings and otherwise the lowest tenth. Because at least 10
        // readings are required, 10 to 39 readings keep 3, and 45 readings keep 4. The result is
        // the mean of the kept values.
        val keep = maxOf(3, sorted.size / 10)
        return sorted.take(keep).average()
    }

    // ── Steps + energy aggregates ───────────────────────────────────────────

    suspend fun getSteps(from: Instant, to: Instant): Long {
        return try {
            val request = AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(from, to)
            )
            val result = client.aggregate(request)
            result[StepsRecord.COUNT_TOTAL] ?: 0L
        } catch (t: Exception) {
            if (t is CancellationException) throw t
            // Any other exception is logged and reported as 0, the same value as "no steps".
            Log.w(TAG, "getSteps failed", t)
            0L
        }
    }

    suspend fun getEnergy(from: Instant, to: Instant): Double {
        // Prefer total calories burned and fall back to ACTIVE_CALORIES_TOTAL
        // if the total metric isn't available. Only metrics whose read permission is granted are
        // asked for, since one refused metric fails the whole aggregate.
        return try {
            val granted = client.permissionController.getGrantedPermissions()
            val request = AggregateRequest(
                metrics = setOfNotNull(
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.takeIf {
                        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class) in granted
                    },
                    TotalCaloriesBurnedRecord.ENERGY_TOTAL.takeIf {
                        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class) in granted
                    }
                ),
                timeRangeFilter = TimeRangeFilter.between(from, to)
            )
            val result = client.aggregate(request)
            val total = result[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories ?: 0.0
            val active = result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
            // Total wins whenever it is positive. If both metrics are absent, the result is 0.0.
            if (total > 0.0) total else active
        } catch (t: Exception) {
            if (t is CancellationException) throw t
            // Other failures are indistinguishable from "no energy" for the caller.
            Log.w(TAG, "getEnergy failed", t)
            0.0
        }
    }

    // ── Sleep ───────────────────────────────────────────────────────────────

    /**
     * Total asleep minutes + sleep window for a calendar day.
     *
     * Looks at SleepSessionRecords that *end* within the day. Counts minutes in
     * stages that the user was actually asleep — excludes awake / out-of-bed stages.
     */
    suspend fun getSleepForDay(dayStart: Instant): SleepInfo {
        // Sleep starting the prior evening through noon of the target day. The
        // evening-before bound catches the common case of a sleep session whose
        // startTime is on the previous calendar day.
        val windowStart = dayStart.minus(SLEEP_WINDOW_EVENING)
        // Only sessions overlapping the 18-hour span from dayStart minus 6 h to dayStart plus 12 h
        // are read. The end-time filter below then narrows them further.
        val windowEnd = dayStart.plus(SLEEP_WINDOW_MORNING)
        // Sessions must end in the half-open range from dayStart up to nextDayStart. An end
        // exactly at nextDayStart belongs to the following day.
        val nextDayStart = DateUtils.endOfDay(dayStart).plusMillis(1)

        val request = ReadRecordsRequest(
            recordType = SleepSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(windowStart, windowEnd)
        )
        val response = client.readRecords(request)

        // Pick the longest session whose end falls inside the day.
        val candidate = response.records
            .filter { !it.endTime.isBefore(dayStart) && it.endTime.isBefore(nextDayStart) }
            .maxByOrNull { asleepMinutes(it) }
            ?: return SleepInfo(0, null, null)

        val minutes = asleepMinutes(candidate)
        return SleepInfo(minutes, candidate.startTime, candidate.endTime)
    }

    private fun asleepMinutes(session: SleepSessionRecord): Long {
        // Prefer summing the asleep stages. If the watch didn't write stages (some don't),
        // fall back to the full session span.
        val stageSeconds = session.stages
            .filter { it.stage in ASLEEP_STAGES }
            .fold(0L) { acc, stage ->
                acc + (stage.endTime.epochSecond - stage.startTime.epochSecond)
            }
        // If no stage falls in ASLEEP_STAGES, the sum is zero and the whole session span is used
        // instead.
        val totalSeconds = if (stageSeconds > 0) stageSeconds
            else (session.endTime.epochSecond - session.startTime.epochSecond)
        // Integer division truncates: 27,059 s gives 450 minutes, and anything under 60 s gives 0.
        return totalSeconds / 60
    }

    // ── Workouts ────────────────────────────────────────────────────────────

    suspend fun getWorkouts(from: Instant, to: Instant): JSONArray {
        val request = ReadRecordsRequest(
            recordType = ExerciseSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(from, to)
        )
        val response = client.readRecords(request)
        val arr = JSONArray()
        for (session in response.records) {
            // This runs one heart-rate read per session, limited to the session's own span.
            val readings = getHeartRate(session.startTime, session.endTime)
            // Drop sessions with <2 HR readings. GPS points are not read, so
            // `locations` is always an empty array.
            if (readings.length() < 2) continue
            arr.put(JSONObject().apply {
                put("type", WorkoutTypeMapper.stringForExerciseType(session.exerciseType))
                put("startDate", session.startTime.toEpochMilli())
                put("endDate", session.endTime.toEpochMilli())
                put(
                    "duration",
                    (session.endTime.epochSecond - session.startTime.epochSecond) / 60.0
                )
                // This is the package name of the app that wrote the session.
                put("sourceName", session.metadata.dataOrigin.packageName)
                put("readings", readings)
                put("locations", JSONArray())
            })
        }
        return arr
    }

}
