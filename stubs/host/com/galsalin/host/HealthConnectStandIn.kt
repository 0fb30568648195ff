// Stand-in for the device's Health Connect service, which this host does not have. It keeps
// records, granted permissions, feature status and availability, and answers the connect-client
// library's own HealthConnectClient interface from them: readRecords filters by record type and
// time range and answers in pages, aggregate sums the requested steps and energy metrics over the
// range (prorating records that straddle its edges); both refuse a record type whose read
// permission is not granted. The app reaches it through its own HealthConnectClient.getSdkStatus/
// getOrCreate calls, which ShadowHealthConnectClientCompanion answers (registered in
// robolectric.properties).
package com.galsalin.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object HealthConnectStandIn {
  @Volatile
  var sdkStatus = HealthConnectClient.SDK_AVAILABLE

  private val records = CopyOnWriteArrayList<Record>()
  val grantedPermissions: MutableSet<String> = ConcurrentHashMap.newKeySet()
  val featureStatus = ConcurrentHashMap<Int, Int>()

  fun reset() {
    sdkStatus = HealthConnectClient.SDK_AVAILABLE
    records.clear()
    grantedPermissions.clear()
    featureStatus.clear()
  }

  /**
   * Plays Health Connect's permission screen for the request [activity] launched last: the user
   * grants every permission asked for, and the screen's result goes back to the activity.
   */
  fun answerPermissionRequest(activity: Activity) {
    val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no permission request" }
    val asked = request.intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)!!
    grantedPermissions.addAll(asked)
    val result =
        Intent()
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, asked)
            .putExtra(
                ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS,
                IntArray(asked.size) { android.content.pm.PackageManager.PERMISSION_GRANTED },
            )
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
  }

  private fun Record.start(): Instant = if (this is IntervalRecord) startTime else (this as InstantaneousRecord).time

  /** Interval records overlapping the range, and instant records inside it, as Health Connect reads them. */
  private fun Record.inRange(filter: TimeRangeFilter): Boolean {
    val from = filter.startTime ?: Instant.MIN
    val to = filter.endTime ?: Instant.MAX
    return if (this is IntervalRecord) startTime < to && endTime > from else start() >= from && start() < to
  }

  /** The share of an interval record's value that falls inside the range. */
  private fun IntervalRecord.share(filter: TimeRangeFilter): Double {
    val from = maxOf(startTime, filter.startTime ?: startTime)
    val to = minOf(endTime, filter.endTime ?: endTime)
    val whole = endTime.toEpochMilli() - startTime.toEpochMilli()
    return if (whole <= 0) 1.0 else (to.toEpochMilli() - from.toEpochMilli()).toDouble() / whole
  }

  /** Health Connect refuses to read a record type, alone or in an aggregate, without its read permission. */
  private fun requireRead(type: KClass<out Record>) {
    if (HealthPermission.getReadPermission(type) !in grantedPermissions) throw SecurityException("no read permission for $type")
  }

  private fun <T : Record> matching(type: KClass<T>, filter: TimeRangeFilter): List<T> =
      records.filter { type.isInstance(it) && it.inRange(filter) }.sortedBy { it.start() }.map { type.java.cast(it) }

  val client: HealthConnectClient =
      object : HealthConnectClient {
        override val permissionController =
            object : PermissionController {
              override suspend fun getGrantedPermissions(): Set<String> = grantedPermissions.toSet()

              override suspend fun revokeAllPermissions() = grantedPermissions.clear()
            }

        override val features =
            object : HealthConnectFeatures {
              override fun getFeatureStatus(feature: Int): Int =
                  featureStatus[feature] ?: HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
            }

        override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse {
          this@HealthConnectStandIn.records.addAll(records)
          return InsertRecordsResponse(records.map { it.metadata.id })
        }

        override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
          requireRead(request.recordType)
          // One page of at most the request's page size; the token is where the next page starts.
          val all = matching(request.recordType, request.timeRangeFilter)
          val from = request.pageToken?.toInt() ?: 0
          val to = minOf(all.size, from + request.pageSize)
          return ReadRecordsResponse(all.subList(from, to), if (to < all.size) to.toString() else null)
        }

        override suspend fun aggregate(request: AggregateRequest): AggregationResult {
          // The request's range and metrics are internal to the library, so they are read reflectively.
          // Each requested metric is summed from the records in range; one with no records is absent,
          // as in Health Connect.
          val filter = AggregateRequest::class.java.getMethod("getTimeRangeFilter\$connect_client_release")
              .invoke(request) as TimeRangeFilter
          val metrics = AggregateRequest::class.java.getMethod("getMetrics\$connect_client_release").invoke(request) as Set<*>
          val origins = HashSet<DataOrigin>()
          fun <T : IntervalRecord> sum(metric: AggregateMetric<*>, type: KClass<T>, value: (T) -> Double): Double? {
            if (metric !in metrics) return null
            requireRead(type)
            val found = matching(type, filter).ifEmpty { return null }
            origins += found.map { it.metadata.dataOrigin }
            return found.sumOf { value(it) * it.share(filter) }
          }
          val longs = HashMap<String, Long>()
          val doubles = HashMap<String, Double>()
          sum(StepsRecord.COUNT_TOTAL, StepsRecord::class) { it.count.toDouble() }
              ?.let { longs[StepsRecord.COUNT_TOTAL.metricKey] = it.toLong() }
          sum(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, ActiveCaloriesBurnedRecord::class) { it.energy.inKilocalories }
              ?.let { doubles[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.metricKey] = it }
          sum(TotalCaloriesBurnedRecord.ENERGY_TOTAL, TotalCaloriesBurnedRecord::class) { it.energy.inKilocalories }
              ?.let { doubles[TotalCaloriesBurnedRecord.ENERGY_TOTAL.metricKey] = it }
          return AggregationResult(longs, doubles, origins)
        }

        override suspend fun updateRecords(records: List<Record>) = unsupported()

        override suspend fun deleteRecords(
            recordType: KClass<out Record>,
            recordIdsList: List<String>,
            clientRecordIdsList: List<String>,
        ) = unsupported()

        override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = unsupported()

        override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String) = unsupported()

        override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest) = unsupported()

        override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest) = unsupported()

        override suspend fun getChangesToken(request: ChangesTokenRequest) = unsupported()

        override suspend fun getChanges(changesToken: String) = unsupported()
      }

  private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
}

/** Answers HealthConnectClient.getSdkStatus/getOrCreate from the stand-in, as the device's service would. */
@Implements(value = HealthConnectClient.Companion::class, isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
  @Implementation
  fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectStandIn.sdkStatus

  @Implementation
  fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
    check(HealthConnectStandIn.sdkStatus == HealthConnectClient.SDK_AVAILABLE) { "Service not available" }
    return HealthConnectStandIn.client
  }
}
