/*
 * Holds one round's epoch-millisecond timestamp and scores, and derives its local date-time and
 * date in the device's time zone.
 */
package se.beldatix.maja

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

data class Session(val millis: Long, val table: Int, val correct: Int, val total: Int, val stars: Int) {
    val dateTime: LocalDateTime get() =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime()
    val date: LocalDate get() = dateTime.toLocalDate()
}
