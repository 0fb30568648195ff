package com.galsalin.health

/**
 * No-op [EffortEventSink] for callers that have no emitter.
 */
object NoopEffortEventSink : EffortEventSink {
    /**
     * Every method does nothing, so callers can emit without checking for a sink.
     */
    override fun emitStart() {}
    override fun emitEnd() {}
    override fun emitProgress(text: String, day: String) {}
}
