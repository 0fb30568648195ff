package com.galsalin.health

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Emits effort-calculation progress events to the RN side. */
class HealthEventEmitter(
    private val reactContext: ReactApplicationContext,
) : EffortEventSink {

    /**
     * Volatile, so a change made on one thread is seen by emits running on other threads.
     */
    @Volatile
    var hasListeners: Boolean = false

    override fun emitStart() = emit("EffortCalculationStart", Arguments.createMap())

    override fun emitEnd() = emit("EffortCalculationEnd", Arguments.createMap())

    override fun emitProgress(text: String, day: String) {
        emit("EffortCalculationProgress", Arguments.createMap().apply {
            putString("day", day)
            putString("text", text)
        })
    }

    /**
     * Events sent while nothing listens are dropped, not queued.
     */
    private fun emit(name: String, payload: Any?) {
        // Drop the event if no JS listener or no active React instance exists.
        if (!hasListeners || !reactContext.hasActiveReactInstance()) return
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, payload)
    }
}
