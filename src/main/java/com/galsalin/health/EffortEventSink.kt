package com.galsalin.health

/**
 * Receives effort-calculation UI events.
 *
 * Background callers use [NoopEffortEventSink] as they have no active screen.
 */
interface EffortEventSink {
  fun emitStart()

  fun emitProgress(text: String, day: String)

  fun emitEnd()
}
