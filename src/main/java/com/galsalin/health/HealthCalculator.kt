/*
 * Sends locally gathered health readings to remote endpoints one local day at a time, and records
 * progress as ISO instant markers in private shared preferences. calculateEffort reads the effort
 * marker and splits the span up to now into day ranges. For each range, processDay posts heart
 * rate, steps and energy, then advances the marker, refreshes today's widgets and tries a recovery
 * post. Recovery posts are gated by per-day signatures kept as JSON in the same preferences.
 * findNewActivities runs apart from this, using its own marker, which it moves to each posted
 * workout's end.
 */
package com.galsalin.health

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.galsalin.widget.WidgetBridge
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flow:
 *  1. Load marker (ISO instant).
 *  2. Cap back-fill at 30 days.
 *  3. For each local day in range, gather heartbeat readings, steps and energy.
 *  4. POST /effort with a compact JSON payload.
 *  5. Update marker to the latest reading consumed.
 *  6. Separately: activity scan from the activity marker.
 */
class HealthCalculator(
    private val context: Context,
    private val auth: HealthAuth,
    private val queries: HealthQueries,
    private val emitter: EffortEventSink
) {

    companion object {
        private const val TAG = "HealthModule.Calculator"
        private const val PREFS_NAME = "galsalin_health"
        private const val LAST_EFFORT_KEY = "last_effort_calculation"
        private const val LAST_ACTIVITY_KEY = "last_activity_calculation"
        /**
         * Used twice: as the day gap beyond which the start is clamped, and as the hard cap on the
         * number of ranges built.
         */
        private const val MAX_BACKFILL_DAYS = 30L
        private const val EFFORT_URL = "https://readings.api.example/effort"
        private const val ACTIVITY_URL = "https://readings.api.example/activity"

        // Recovery POST. Re-posts for an already-posted day are allowed only
        // when the sleep window or the night's HRV / resting HR meaningfully
        // shifts, and never more than [RECOVERY_MAX_POSTS_PER_DAY] times.
        private const val RECOVERY_URL = "https://readings.api.example/effort/recovery"
        private const val RECOVERY_SIGNATURES_KEY = "recovery_signatures"
        private const val RECOVERY_MAX_POSTS_PER_DAY = 12
        private const val RECOVERY_MIN_SECONDS_BETWEEN_POSTS = 600L   // 10 min
        private const val RECOVERY_VITALS_EPSILON = 1.0                // ignore smaller changes
        private const val RECOVERY_SLEEP_MINUTES_EPSILON = 5L
        private const val RECOVERY_SLEEP_END_EPSILON_SECONDS = 300L    // 5 min

        // "Is the user actually up?" signal. If enough steps have been logged
        // after the sleep window ended OR the sleep window is already ≥75min in
        // the rearview we treat recovery as trustworthy. Otherwise we hold off.
        private const val RECOVERY_WAKE_STEPS_THRESHOLD = 150L
        private const val RECOVERY_WAKE_CEILING_MINUTES = 75L
    }

    /**
     * Per-day snapshot of the last recovery post: the sleep window and vitals that were sent, the
     * epoch second of the post and how many posts that day has had. Only postedAtEpoch and
     * postCount feed the throttle.
     */
    private data class RecoverySignature(
        val sleepMinutes: Long,
        val sleepEndEpoch: Long,
        val hrv: Double,
        val rhr: Double,
        val postedAtEpoch: Long,
        val postCount: Int
    )

    /**
     * Looked up on every access, so each load and store reads the current saved values.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // region Calculate

    suspend fun calculateEffort() {
        // With no marker saved, this is today's local midnight, so the first run sends only today.
        val lastRecorded = loadLastEffortCalculation()
        val dayRanges = buildDayRanges(lastRecorded)
        Log.d(TAG, "calculateEffort start days=${dayRanges.size} from=$lastRecorded")

        // Days are processed in order, and each one persists its own marker. If a POST throws
        // partway through, the days already sent keep their progress and the loop stops with the
        // exception.
        for ((start, end) in dayRanges) {
            processDay(start, end, clear = false, persistMarker = true)
        }
    }

    /**
     * Recalculate a single day identified by `yyyy-MM-dd` (local time).
     * Does NOT advance the global effort-calculation marker.
     */
    suspend fun calculateEffortForDay(dayString: String) {
        val day = DateUtils.parseDay(dayString)
            ?: throw IllegalArgumentException("Invalid day (expected yyyy-MM-dd): $dayString")
        val start = DateUtils.startOfDay(day)
        val end = DateUtils.endOfDay(day)
        Log.d(TAG, "single-day recalc requested for $dayString")
        // clear=true is also passed on as recovery's force flag, so a single-day recalc always
        // posts recovery when sleep data exists. persistMarker=false leaves the regular schedule
        // untouched.
        processDay(start, end, clear = true, persistMarker = false)
    }

    /**
     * Run a Recovery score for a single day, identified by `yyyy-MM-dd`
     * (local time). With [force] set, the signature dedupe, the throttle and
     * the "is the user up?" gate are bypassed.
     */
    suspend fun calculateRecovery(dayString: String, force: Boolean) {
        val day = DateUtils.parseDay(dayString)
            ?: throw IllegalArgumentException("Invalid day (expected yyyy-MM-dd): $dayString")
        val start = DateUtils.startOfDay(day)
        Log.d(TAG, "standalone recovery requested for $dayString force=$force")
        emitter.emitProgress("Calculating recovery for $dayString", dayString)
        // No effort POST happens here; only the recovery path runs, with its gates applied unless
        // force is set.
        attemptRecoveryForDay(dayString, start, force)
    }

    suspend fun findNewActivities() {
        val from = loadLastActivityCalculation()
        val now = Instant.now()
        Log.d(TAG, "findNewActivities from=$from to=$now")
        emitter.emitProgress("Looking for activities", "")

        val workouts = queries.getWorkouts(from, now)
        // Returning early leaves the activity marker where it was, so the same window is queried
        // again next time.
        if (workouts.length() == 0) {
            Log.d(TAG, "no new activities")
            return
        }

        for (i in 0 until workouts.length()) {
            val w = workouts.getJSONObject(i)
            val command = activityCommandFromWorkout(w)
            Log.d(TAG, "POST /activity index=$i type=${command.optString("type")}")
            auth.postJson(command, ACTIVITY_URL)
            // The marker advances after each successful POST. If a POST throws, the remaining
            // workouts stay after the marker and are fetched again next run.
            val endDate = Instant.ofEpochMilli(w.getLong("endDate"))
            updateLastActivityCalculationIfAfter(endDate)
        }
    }

    // endregion

    // region Day processing

    private suspend fun processDay(
        rangeStart: Instant,
        rangeEnd: Instant,
        clear: Boolean,
        persistMarker: Boolean
    ) {
        // Heart-rate readings use the exact range, which can start mid-day at the marker. Steps
        // and energy always cover the whole local day of rangeStart, so they are re-sent in full
        // each time.
        val dayStart = DateUtils.startOfDay(rangeStart)
        val dayEnd = DateUtils.endOfDay(rangeStart)
        val day = DateUtils.dayString(rangeStart)

        Log.d(TAG, "day $day readings=[$rangeStart -> $rangeEnd] clear=$clear")
        emitter.emitProgress("Calculating data for $day", day)

        val readings = queries.getHeartRate(rangeStart, rangeEnd)
        val steps = queries.getSteps(dayStart, dayEnd)
        val kcal = queries.getEnergy(dayStart, dayEnd)

        val payload = JSONObject().apply {
            put("day", day)
            put("readings", readings)
            put("steps", steps)
            put("burnedCalories", kcal)
            if (clear) put("clear", true)
        }
        Log.d(
            TAG,
            "POST /effort day=$day readings=${readings.length()} steps=$steps kcal=$kcal clear=$clear"
        )
        val response = auth.postJson(payload, EFFORT_URL)

        // Runs only after postJson returns, so a failed POST leaves the marker unchanged and the
        // day is retried.
        if (persistMarker) {
            persistLastCalculationForReadings(readings, fallback = dayStart)
        }

        // Forward the response to the widget bridge; no-ops if the day isn't today.
        updateWidgetsIfToday(day, response)

        // Recovery only fires when sleep data is available for the day.
        attemptRecoveryForDay(day, dayStart, clear)
    }

    /**
     * Compares local day strings, so a response for any earlier day never reaches the widgets.
     */
    private fun updateWidgetsIfToday(dayString: String, response: JSONObject) {
        val today = DateUtils.dayString(Instant.now())
        if (dayString != today) return
        WidgetBridge.updateToday(context, response)
    }

    private suspend fun attemptRecoveryForDay(dayString: String, dayStart: Instant, force: Boolean) {
        val sleep = queries.getSleepForDay(dayStart)
        val sleepEnd = sleep.end
        // Both conditions are needed: positive minutes and a known end. The end is the anchor for
        // the wake check and the sleep-window comparison.
        if (sleep.minutes <= 0 || sleepEnd == null) {
            Log.d(TAG, "recovery skipped — no sleep data for $dayString")
            return
        }
        val signature = loadRecoverySignature(dayString)

        // The throttle is checked before any HRV or resting-HR query, so a throttled day costs
        // only the sleep lookup.
        if (!force && postThrottled(signature)) {
            Log.d(TAG, "recovery throttled for $dayString")
            return
        }
        // Hold recovery while the user is still down.
        if (!force && !hasWakeEvidence(sleepEnd)) {
            Log.d(TAG, "recovery deferred for $dayString — no sign the user is up yet")
            return
        }

        // HRV falls back to day start when the sleep start is unknown. The resting-HR query
        // receives the nullable start plus dayStart separately.
        val sleepStart = sleep.start ?: dayStart
        val hrv = queries.getAverageHrv(sleepStart, sleepEnd)
        val rhr = queries.getNightRestingHeartRate(sleep.start, sleepEnd, dayStart)

        // Worked example: stored hrv 42.3 against new 42.9 differs by 0.6, under 1.0, so it counts
        // as unchanged. Sleep of 420 vs 423 minutes (3 < 5) and an end shifted by 240 s (< 300)
        // also count as unchanged, so no POST is sent.
        if (
            !force &&
            signature != null &&
            abs(signature.hrv - hrv) < RECOVERY_VITALS_EPSILON &&
            abs(signature.rhr - rhr) < RECOVERY_VITALS_EPSILON &&
            !sleepWindowChanged(signature, sleep.minutes, sleepEnd)
        ) {
            // Sleep window and vitals still match — just refresh the stored sleep window and
            // vitals for future comparisons and bail.
            Log.d(TAG, "recovery unchanged for $dayString — no POST")
            // copy keeps postedAtEpoch and postCount, so a skipped post neither resets the
            // 10-minute throttle nor uses up one of the 12 daily posts.
            storeRecoverySignature(
                dayString,
                signature.copy(
                    sleepMinutes = sleep.minutes,
                    sleepEndEpoch = sleepEnd.epochSecond,
                    hrv = hrv,
                    rhr = rhr
                )
            )
            return
        }

        val recoveryPayload = JSONObject().apply {
            put("day", dayString)
            put("sleepTimeInMinutes", sleep.minutes)
            put("sleepHrvAvg", hrv)
            put("restingHr", rhr)
        }
        Log.d(
            TAG,
            "POST /effort/recovery day=$dayString sleep=${sleep.minutes}min hrv=$hrv rhr=$rhr force=$force"
        )
        // Unlike the effort POST, failures are swallowed here. No signature is stored on failure,
        // so the next attempt is not throttled by it.
        try {
            val response = auth.postJson(recoveryPayload, RECOVERY_URL)
            storeRecoverySignature(
                dayString,
                RecoverySignature(
                    sleepMinutes = sleep.minutes,
                    sleepEndEpoch = sleepEnd.epochSecond,
                    hrv = hrv,
                    rhr = rhr,
                    postedAtEpoch = Instant.now().epochSecond,
                    postCount = (signature?.postCount ?: 0) + 1
                )
            )
            updateWidgetsIfToday(dayString, response)
        } catch (e: Exception) {
            Log.w(TAG, "/effort/recovery failed: ${e.message}")
        }
    }

    /**
     * Recovery is trusted either when enough time has passed since the sleep
     * window ended, OR when enough steps have been logged after the sleep
     * window ended (proof of movement).
     */
    private suspend fun hasWakeEvidence(sleepEnd: Instant): Boolean {
        val now = Instant.now()
        val sinceEnd = Duration.between(sleepEnd, now)
        // Checked before the negative test. A future sleepEnd gives negative minutes, so it never
        // passes this line. Example: sleep ended 80 minutes ago gives 80 ≥ 75, which counts as up
        // with no step query.
        if (sinceEnd.toMinutes() >= RECOVERY_WAKE_CEILING_MINUTES) return true
        // A sleep end at or after now cannot have steps logged after it.
        if (sinceEnd.isNegative || sinceEnd.isZero) return false

        // Example: sleep ended 30 minutes ago with 200 steps since then gives 200 ≥ 150, which
        // counts as up. With 90 steps it is still treated as down and recovery is deferred.
        val steps = queries.getSteps(sleepEnd, now)
        val awake = steps >= RECOVERY_WAKE_STEPS_THRESHOLD
        Log.d(
            TAG,
            "wake evidence — $steps steps since $sleepEnd → ${if (awake) "up" else "still down"}"
        )
        return awake
    }

    private fun sleepWindowChanged(
        stored: RecoverySignature,
        sleepMinutes: Long,
        sleepEnd: Instant
    ): Boolean {
        // A change in either the duration or the end time alone is enough to count as a new
        // window.
        val durationDelta = abs(stored.sleepMinutes - sleepMinutes)
        val endDelta = abs(stored.sleepEndEpoch - sleepEnd.epochSecond)
        return durationDelta >= RECOVERY_SLEEP_MINUTES_EPSILON ||
            endDelta >= RECOVERY_SLEEP_END_EPSILON_SECONDS
    }

    /**
     * With no stored signature the day has never been posted, so it is never throttled.
     */
    private fun postThrottled(stored: RecoverySignature?): Boolean {
        if (stored == null) return false
        if (stored.postCount >= RECOVERY_MAX_POSTS_PER_DAY) return true
        // Example: a post 300 s ago gives 300 < 600, so it is throttled. After 600 s or more it is
        // allowed, until postCount reaches 12.
        val elapsed = Instant.now().epochSecond - stored.postedAtEpoch
        return elapsed < RECOVERY_MIN_SECONDS_BETWEEN_POSTS
    }

    private fun loadRecoverySignature(day: String): RecoverySignature? {
        // Signatures for all days live under one preference key as a JSON object keyed by day
        // string.
        val raw = prefs.getString(RECOVERY_SIGNATURES_KEY, null) ?: return null
        return try {
            val map = JSONObject(raw).optJSONObject(day) ?: return null
            // Missing fields read as zero, so a partial entry yields postCount 0 and postedAt 0
            // and is not throttled.
            RecoverySignature(
                sleepMinutes = map.optLong("sleepMinutes"),
                sleepEndEpoch = map.optLong("sleepEnd"),
                hrv = map.optDouble("hrv", 0.0),
                rhr = map.optDouble("rhr", 0.0),
                postedAtEpoch = map.optLong("postedAt"),
                postCount = map.optInt("postCount")
            )
        } catch (e: Exception) {
            Log.w(TAG, "recovery signatures corrupt — ignoring: ${e.message}")
            null
        }
    }

    private fun storeRecoverySignature(day: String, signature: RecoverySignature) {
        // Unparseable stored JSON is replaced by an empty object, which drops every other day's
        // signature on this write.
        val root = try {
            prefs.getString(RECOVERY_SIGNATURES_KEY, null)?.let(::JSONObject) ?: JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        root.put(
            day,
            JSONObject().apply {
                put("sleepMinutes", signature.sleepMinutes)
                put("sleepEnd", signature.sleepEndEpoch)
                put("hrv", signature.hrv)
                put("rhr", signature.rhr)
                put("postedAt", signature.postedAtEpoch)
                put("postCount", signature.postCount)
            }
        )

        // Prune entries older than ~30 days so prefs don't grow unbounded
        val pruneBoundary = DateUtils.dayString(Instant.now().minus(Duration.ofDays(30)))
        val pruned = JSONObject()
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key >= pruneBoundary) pruned.put(key, root.get(key))
        }
        // The whole map is rewritten on every store. apply() writes asynchronously, so a load
        // right after it in the same process still sees the new value in memory.
        prefs.edit().putString(RECOVERY_SIGNATURES_KEY, pruned.toString()).apply()
    }

    // endregion

    // region Activity-command builder

    /**
     * Builds the activity command from a workout (epoch-millisecond times → ISO).
     */
    private fun activityCommandFromWorkout(workout: JSONObject): JSONObject {
        val readingsOut = JSONArray()
        // Missing readings become an empty array. Missing values become 0.0, while a missing time
        // makes getLong throw.
        val readings = workout.optJSONArray("readings") ?: JSONArray()
        for (i in 0 until readings.length()) {
            val r = readings.getJSONObject(i)
            val time = Instant.ofEpochMilli(r.getLong("time"))
            readingsOut.put(JSONObject().apply {
                put("value", r.optDouble("value", 0.0))
                put("time", DateUtils.toIso(time))
            })
        }
        // startDate and endDate are required, since getLong throws when they are absent. That
        // aborts findNewActivities before the POST.
        val startDate = Instant.ofEpochMilli(workout.getLong("startDate"))
        val endDate = Instant.ofEpochMilli(workout.getLong("endDate"))
        return JSONObject().apply {
            put("type", workout.optString("type", ""))
            put("startDate", DateUtils.toIso(startDate))
            put("endDate", DateUtils.toIso(endDate))
            put("readings", readingsOut)
            val locations = workout.optJSONArray("locations")
            // Locations are forwarded as-is, not converted like the readings.
            put("locations", locations ?: JSONArray())
        }
    }

    // endregion

    // region Marker helpers

    /**
     * Build a list of (dayStart, dayEnd) pairs from the marker forward to today,
     * capping back-fill at [MAX_BACKFILL_DAYS].
     *
     * The first entry preserves the marker's exact instant (so the very first
     * tick pulls the readings that followed the last successful calc). Every
     * subsequent entry is a whole day.
     */
    private fun buildDayRanges(startDate: Instant): List<Pair<Instant, Instant>> {
        val endDate = Instant.now()
        val zone = ZoneId.systemDefault()

        val startDay = DateUtils.startOfDay(startDate)
        val endDay = DateUtils.startOfDay(endDate)

        // Counts local calendar days between the marker's day and today, ignoring time of day.
        val daysDiff = ChronoUnit.DAYS.between(
            startDay.atZone(zone).toLocalDate(),
            endDay.atZone(zone).toLocalDate()
        )

        // Example: a marker 40 days back exceeds 30, so the start becomes today's midnight minus
        // 30 days. That gives 31 ranges, the first starting at midnight instead of at the marker.
        val firstDay = if (daysDiff > MAX_BACKFILL_DAYS) {
            endDay.atZone(zone).minusDays(MAX_BACKFILL_DAYS).toInstant()
        } else startDate

        val list = ArrayList<Pair<Instant, Instant>>()
        var cursor = firstDay
        var isFirst = true
        // Example: a marker 3 days ago at 14:05 yields 4 ranges. The first runs from 14:05 to the
        // end of that day, then come two whole days, then today in full.
        while (!cursor.atZone(zone).toLocalDate().isAfter(endDate.atZone(zone).toLocalDate())) {
            val s = if (isFirst) cursor else DateUtils.startOfDay(cursor)
            val e = DateUtils.endOfDay(cursor)
            list.add(s to e)
            isFirst = false
            // The cursor keeps the marker's time of day, but each later range is snapped back to
            // midnight, so only the first range starts mid-day.
            cursor = cursor.atZone(zone).plusDays(1).toInstant()
            // Hard stop on the number of ranges
            if (list.size > MAX_BACKFILL_DAYS) break
        }
        return list
    }

    private fun loadLastEffortCalculation(): Instant {
        val iso = prefs.getString(LAST_EFFORT_KEY, null)
        if (iso.isNullOrBlank()) {
            Log.d(TAG, "no marker — starting from today 00:00")
            return DateUtils.startOfDay(Instant.now())
        }
        // An unparseable marker is treated like a missing one rather than failing the run.
        val parsed = DateUtils.fromIso(iso)
        if (parsed == null) {
            Log.w(TAG, "marker corrupt ($iso) — falling back to today")
            return DateUtils.startOfDay(Instant.now())
        }
        Log.d(TAG, "marker loaded: $iso")
        return parsed
    }

    private fun storeLastEffortCalculation(date: Instant) {
        val iso = DateUtils.toIso(date)
        prefs.edit().putString(LAST_EFFORT_KEY, iso).apply()
        Log.d(TAG, "marker stored: $iso")
    }

    /**
     * Mirrors the effort marker, so a fresh install only looks for workouts since today's
     * midnight.
     */
    private fun loadLastActivityCalculation(): Instant {
        val iso = prefs.getString(LAST_ACTIVITY_KEY, null)
        if (iso.isNullOrBlank()) {
            return DateUtils.startOfDay(Instant.now())
        }
        val parsed = DateUtils.fromIso(iso)
        if (parsed == null) {
            Log.w(TAG, "activity marker corrupt ($iso) — falling back to today")
            return DateUtils.startOfDay(Instant.now())
        }
        Log.d(TAG, "activity marker loaded: $iso")
        return parsed
    }

    private fun updateLastActivityCalculationIfAfter(date: Instant) {
        val last = loadLastActivityCalculation()
        // Keeps the marker monotonic, so a workout that ends earlier than one already posted
        // cannot move it back.
        if (!date.isAfter(last)) return
        val iso = DateUtils.toIso(date)
        prefs.edit().putString(LAST_ACTIVITY_KEY, iso).apply()
        Log.d(TAG, "activity marker stored: $iso")
    }

    private fun persistLastCalculationForReadings(readings: JSONArray, fallback: Instant) {
        if (readings.length() > 0) {
            // The array's final element is taken as the latest reading consumed.
            val last = readings.getJSONObject(readings.length() - 1)
            val ms = last.optLong("time", 0L)
            if (ms > 0) {
                // Adding one millisecond moves the marker just past that reading.
                storeLastEffortCalculation(Instant.ofEpochMilli(ms).plusMillis(1))
                return
            }
        }
        // With no usable timestamp, the marker drops to the processed day's midnight, so the next
        // run re-reads that whole day.
        storeLastEffortCalculation(fallback)
    }

    // endregion
}
