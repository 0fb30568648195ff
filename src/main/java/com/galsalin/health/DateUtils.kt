/*
 * Converts between instants and local calendar days or ISO-8601 strings, in the device's default
 * zone. Both formatters carry a zone, so formatting an Instant gives local wall-clock text. The
 * parse helpers return null on malformed text instead of throwing.
 */
package com.galsalin.health

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Date / time helpers using the system default time zone. */
object DateUtils {

  /**
   * The formatters' zone is read once, when the object is first initialized; the day-boundary
   * functions read the system default on every call.
   */
  private val DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())

  private val ISO_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault())

  fun startOfDay(instant: Instant): Instant =
      instant.atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()

  /**
   * 1 ms before the next local midnight, e.g. 00:00:00.000 → 23:59:59.999, on 23 h and 25 h days too.
   */
  fun endOfDay(instant: Instant): Instant =
      instant.atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
          .minusMillis(1)

  fun dayString(instant: Instant): String = DAY_FORMATTER.format(instant)

  fun parseDay(dayString: String): Instant? =
      runCatching {
        LocalDate.parse(dayString, DAY_FORMATTER).atStartOfDay(ZoneId.systemDefault()).toInstant()
      }
          .getOrNull()

  fun toIso(instant: Instant): String = ISO_FORMATTER.format(instant)

  /**
   * Input must match the pattern exactly, including milliseconds and an offset; anything else
   * gives null.
   */
  fun fromIso(iso: String): Instant? =
      runCatching { Instant.from(ISO_FORMATTER.parse(iso)) }.getOrNull()
}
