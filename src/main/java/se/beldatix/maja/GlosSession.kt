/*
 * Stores one finished session's score. The date properties convert the epoch-millisecond timestamp
 * in the device's time zone at the moment they are read.
 */
package se.beldatix.maja

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

data class GlosSession(
    val millis: Long,
    val direction: Int,
    val correct: Int,
    val total: Int,
    val stars: Int,
    val mode: Int = 0,
) {
    val dateTime: LocalDateTime
        get() = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime()
    val date: LocalDate get() = dateTime.toLocalDate()
}
