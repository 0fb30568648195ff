// Builders for the records a watch or phone app would write to Health Connect, for the start and
// the tests to put into the Health Connect stand-in.
package com.galsalin.host

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import java.time.Instant

object HealthData {
  private fun metadata() =
      Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, "", DataOrigin("com.example.watch"), Instant.now(), null, 0, null)

  /** One heart-rate record with a sample of [bpm] at each of [times]. */
  fun heartRate(times: List<Instant>, bpm: (Instant) -> Long) =
      HeartRateRecord(
          times.first(), null, times.last().plusSeconds(1), null,
          times.map { HeartRateRecord.Sample(it, bpm(it)) }, metadata())

  fun hrv(time: Instant, millis: Double) = HeartRateVariabilityRmssdRecord(time, null, millis, metadata())

  fun restingHeartRate(time: Instant, bpm: Long) = RestingHeartRateRecord(time, null, bpm, metadata())

  fun steps(start: Instant, end: Instant, count: Long) = StepsRecord(start, null, end, null, count, metadata())

  fun activeCalories(start: Instant, end: Instant, kcal: Double) =
      ActiveCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(kcal), metadata())

  fun totalCalories(start: Instant, end: Instant, kcal: Double) =
      TotalCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(kcal), metadata())

  /** A sleep session; [stages] are (start, end, stage type) and may be empty. */
  fun sleep(start: Instant, end: Instant, stages: List<Triple<Instant, Instant, Int>> = emptyList()) =
      SleepSessionRecord(
          start, null, end, null, metadata = metadata(),
          stages = stages.map { SleepSessionRecord.Stage(it.first, it.second, it.third) })

  fun exercise(start: Instant, end: Instant, type: Int) =
      ExerciseSessionRecord(start, null, end, null, metadata(), type, exerciseRoute = null)

  /** Instants from [from] up to [to], [stepSeconds] apart. */
  fun every(from: Instant, to: Instant, stepSeconds: Long): List<Instant> =
      generateSequence(from) { it.plusSeconds(stepSeconds) }.takeWhile { it < to }.toList()
}
