/*
 * Bridges Health Connect to React Native JavaScript. `init` checks SDK availability and builds the
 * client, `HealthQueries` and `HealthCalculator`. It then checks granted permissions off the
 * bridge thread, schedules the periodic effort sync and opens Health Connect settings when any
 * required read permission is missing. The calculation methods go through `runJob`, which brackets
 * each run with start and end events and settles the promise from an IO coroutine. Background-read
 * permission is requested through `startActivityForResult`, and the promise waits in a field until
 * the registered activity listener parses the result. Methods called before a successful `init`
 * reject or resolve false.
 */
package com.galsalin.health

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class HealthModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * SupervisorJob keeps one failed job from cancelling the scope, so later calls can still launch
   * on it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val auth = HealthAuth(reactContext)
  private val emitter = HealthEventEmitter(reactContext)

  /**
   * These three fields are written only by `init` and read from other bridge calls and coroutines.
   * They stay null when the SDK is unavailable.
   */
  @Volatile private var client: HealthConnectClient? = null
  @Volatile private var queries: HealthQueries? = null
  @Volatile private var calculator: HealthCalculator? = null

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun addListener(eventName: String) {
    // This is a single flag, not a count, so any `addListener` call turns emitting on.
    emitter.hasListeners = true
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // The flag is cleared only when `count` is zero or negative; a positive count leaves it set.
    if (count <= 0) emitter.hasListeners = false
  }

  @ReactMethod
  fun stopSync(promise: Promise) {
    EffortSyncWorker.cancel(reactContext)
    Log.d(TAG, "stopSync() cancelled the periodic effort sync")
    promise.resolve(true)
  }

  @ReactMethod
  fun init(promise: Promise) {
    val status = HealthConnectClient.getSdkStatus(reactContext)
    Log.d(TAG, "init() sdkStatus=$status")
    // The `when` has no else branch, so every other status, including available, falls through to
    // client creation.
    when (status) {
      HealthConnectClient.SDK_UNAVAILABLE -> {
        Log.w(TAG, "Health Connect SDK unavailable on this device")
        promise.resolve(false); return
      }
      HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
        Log.w(TAG, "Health Connect provider needs update")
        promise.resolve(false); return
      }
    }

    val hc = HealthConnectClient.getOrCreate(reactContext)
    client = hc
    queries = HealthQueries(hc)
    // The `!!` reads back the instance assigned two lines up.
    calculator = HealthCalculator(reactContext, auth, queries!!, emitter)

    scope.launch {
      try {
        val granted = hc.permissionController.getGrantedPermissions()
        // This is a set difference: with six of the eight required permissions granted, `missing`
        // holds the other two.
        val missing = REQUIRED_PERMISSIONS - granted
        val bg = granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        Log.d(TAG, "init() granted=${granted.size} missing=${missing.size} background=$bg")
        // The sync is scheduled whether or not permissions are missing.
        EffortSyncWorker.schedule(reactContext)

        if (missing.isNotEmpty()) {
          Log.w(TAG, "missing permissions: $missing — user must grant via Health Connect")
          try {
            val intent = Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS").apply {
              // NEW_TASK is needed because the activity is started from the application context,
              // not from an activity.
              flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            reactContext.startActivity(intent)
          } catch (e: Exception) {
            Log.w(TAG, "couldn't open HC settings", e)
          }
        }
        // This resolves true even when permissions are missing or the settings screen failed to
        // open. Only an unavailable SDK or provider resolves false.
        promise.resolve(true)
      } catch (e: Exception) {
        Log.e(TAG, "init() failed", e)
        promise.reject("init_failed", e.message ?: "init failed", e)
      }
    }
  }

  /**
   * Before `init`, `requireCalculator` throws inside the launched body, so the promise rejects
   * with the job's error code after the start and end events are still emitted.
   */
  @ReactMethod
  fun calculateEffort(promise: Promise) = runJob("calc_error", "Effort calculation failed", promise) {
    requireCalculator().calculateEffort()
  }

  @ReactMethod
  fun calculateEffortForDay(dayString: String, promise: Promise) =
    runJob("calc_error", "Effort calculation failed", promise) {
      requireCalculator().calculateEffortForDay(dayString)
    }

  @ReactMethod
  fun calculateRecovery(dayString: String, force: Boolean, promise: Promise) =
    runJob("calc_error", "Recovery calculation failed", promise) {
      requireCalculator().calculateRecovery(dayString, force)
    }

  @ReactMethod
  fun findNewActivities(promise: Promise) =
    runJob("activity_sync_failed", "Activity sync failed", promise) {
      requireCalculator().findNewActivities()
    }

  /** Whether the READ_HEALTH_DATA_IN_BACKGROUND permission is currently granted. */
  @ReactMethod
  fun hasBackgroundPermission(promise: Promise) {
    // Without a client this resolves false instead of rejecting.
    val hc = client ?: run { promise.resolve(false); return }
    scope.launch {
      try {
        val granted = hc.permissionController.getGrantedPermissions()
        promise.resolve(granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND))
      } catch (e: Exception) {
        Log.w(TAG, "hasBackgroundPermission failed", e)
        promise.resolve(false)
      }
    }
  }

  /**
   * Whether background health-data read is supported by the installed Health
   * Connect. When false, `requestBackgroundPermission` rejects with `bg_unsupported`.
   */
  @ReactMethod
  fun isBackgroundReadSupported(promise: Promise) {
    val hc = client
    // The answer is false before `init` or when the SDK was unavailable, and otherwise follows
    // `isBackgroundReadAvailable`.
    promise.resolve(hc != null && isBackgroundReadAvailable(hc))
  }

  /**
   * The method is true only when the feature status equals FEATURE_STATUS_AVAILABLE, except for
   * the fallback below.
   */
  private fun isBackgroundReadAvailable(hc: HealthConnectClient): Boolean =
    try {
      hc.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (e: Throwable) {
      // If the feature check itself fails, assume support so the request path
      // still attempts the real HC UI.
      Log.w(TAG, "feature status check failed, assuming background read is available", e)
      true
    }

  /**
   * Launch the system Health Connect permission UI for background health-data
   * read. Requires a foreground activity.
   *
   * The result flows through [activityListener] which parses it via
   * [PermissionController.createRequestPermissionResultContract].
   */
  @ReactMethod
  fun requestBackgroundPermission(promise: Promise) {
    val hc = client
    if (hc == null) {
      promise.reject("not_initialized", "HealthModule.init() not called or HC unavailable")
      return
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "No foreground activity to launch the permission UI")
      return
    }
    // One field holds the pending promise, so a second concurrent request is refused instead of
    // overwriting the first.
    if (pendingBackgroundPermissionPromise != null) {
      promise.reject("in_progress", "A background permission request is already in progress")
      return
    }

    if (!isBackgroundReadAvailable(hc)) {
      Log.w(TAG, "background read unavailable on this Health Connect version")
      promise.reject("bg_unsupported", "Background read unavailable on this Health Connect version")
      return
    }

    try {
      // The promise is stored before launch so that `activityListener` can settle it. The catch
      // clears it again so a failed launch does not block later requests.
      pendingBackgroundPermissionPromise = promise

      val contract = PermissionController.createRequestPermissionResultContract()
      val intent = contract.createIntent(
        activity,
        setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
      )
      // The result comes back through `activityListener.onActivityResult`, matched by this request
      // code.
      activity.startActivityForResult(intent, REQUEST_CODE_BACKGROUND_PERMISSION)
    } catch (e: Exception) {
      pendingBackgroundPermissionPromise = null
      Log.e(TAG, "launching background permission request failed", e)
      promise.reject("bg_perm_error", e.message ?: "Failed to launch permission request", e)
    }
  }

  /**
   * This field is shared between the bridge thread that sets it and the activity-result callback
   * that consumes it.
   */
  @Volatile private var pendingBackgroundPermissionPromise: Promise? = null

  private val activityListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      // The listener receives every activity result for the React context, so other request codes
      // are ignored.
      if (requestCode != REQUEST_CODE_BACKGROUND_PERMISSION) return
      val promise = pendingBackgroundPermissionPromise ?: return
      // The field is cleared before parsing, so a parse failure still frees the slot for a new
      // request.
      pendingBackgroundPermissionPromise = null
      try {
        val contract = PermissionController.createRequestPermissionResultContract()
        val granted = contract.parseResult(resultCode, data)
          .contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        Log.d(TAG, "background permission result granted=$granted")
        promise.resolve(granted)
      } catch (e: Exception) {
        Log.e(TAG, "parsing background permission result failed", e)
        promise.reject("bg_perm_error", e.message ?: "Failed to read permission result", e)
      }
    }
  }

  /**
   * Property initializers run in declaration order, so `activityListener`, declared above, exists
   * before it is registered here.
   */
  init {
    reactContext.addActivityEventListener(activityListener)
  }

  private fun requireCalculator(): HealthCalculator {
    return calculator ?: throw IllegalStateException("HealthModule.init() not called or HC unavailable")
  }

  private fun runJob(
    errorCode: String,
    defaultMessage: String,
    promise: Promise,
    body: suspend () -> Unit,
  ) {
    // `emitStart` fires synchronously on the calling thread. `emitEnd` runs on both the success
    // and failure paths, so each start is paired with an end.
    emitter.emitStart()
    scope.launch {
      try {
        body()
        emitter.emitEnd()
        promise.resolve(true)
      } catch (e: Exception) {
        Log.e(TAG, "$errorCode: ${e.message}", e)
        emitter.emitEnd()
        promise.reject(errorCode, e.message ?: defaultMessage, e)
      }
    }
  }

  companion object {
    const val MODULE_NAME = "HealthModule"
    private const val TAG = "HealthModule"
    private const val REQUEST_CODE_BACKGROUND_PERMISSION = 46784

    /**
     * `init` compares the granted set against these eight read permissions. Background read is not
     * in this set; it is checked and requested separately.
     */
    private val REQUIRED_PERMISSIONS = setOf(
      HealthPermission.getReadPermission(HeartRateRecord::class),
      HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
      HealthPermission.getReadPermission(RestingHeartRateRecord::class),
      HealthPermission.getReadPermission(SleepSessionRecord::class),
      HealthPermission.getReadPermission(StepsRecord::class),
      HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
      HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
      HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    )
  }
}
