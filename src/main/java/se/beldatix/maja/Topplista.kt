/*
 * Reads and writes a weekly leaderboard, a per-player statistics record and a shared word-list
 * backup through plain JSON requests to a REST database at the configured base URL. Push functions
 * compute totals from the Store's sessions and start a background PUT that reports no outcome.
 * Fetch functions read on a background thread, parse the reply and hand the result (or null on
 * failure) to the callback on the main looper. Every public entry point that touches the network
 * first checks that the base URL is non-blank, so blanking it switches all traffic off. Week rows
 * are grouped by ISO week and backups by a key derived from the player's name.
 */
package se.beldatix.maja

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

// En enkel topplista via Firebase Realtime Database
// (REST, ingen inloggning). Tomt = topplista AV (appen
// funkar helt ändå, inget pushas och inget hämtas).
const val DATABASE_URL = "https://leaderboard-db.example"

/**
 * Uses the ISO week-based year with a zero-padded week number. For example, 2 Jan 2021 belongs to
 * week 53 of 2020 and gives "2020-W53", so a week that spans New Year keeps one key.
 */
fun weekKey(date: LocalDate = LocalDate.now()) =
    "%d-W%02d".format(date.get(IsoFields.WEEK_BASED_YEAR),
        date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))

fun leaderboardEnabled() = DATABASE_URL.isNotBlank()

/** Stjärnor + antal dagar med övning sedan måndag (gissa+glos). */
fun weekTotals(store: Store): Pair<Int, Int> {
    // This is the start of the current week; on a Monday, previousOrSame returns that day itself.
    // Sessions dated on or after it are counted.
    val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val mult = store.sessions().filter { !it.date.isBefore(monday) }
    val glos = store.glosSessions().filter { !it.date.isBefore(monday) }
    val stars = mult.sumOf { it.stars } + glos.sumOf { it.stars }
    // Dates are collected into a set, so a day with both a multiplication and a glos session
    // counts once.
    val days = (mult.map { it.date } + glos.map { it.date }).toSet().size
    return stars to days
}

/**
 * The request is fire-and-forget: the thread starts at once and runCatching swallows any exception
 * (bad URL, timeout, I/O). The response code is read only so the request completes.
 */
fun putJson(url: String, body: String) = Thread {
    runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "PUT"; c.connectTimeout = 8000; c.readTimeout = 8000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        c.responseCode
        c.disconnect()
    }
}.start()

/** Pushar spelarens vecko (topplistan) + ALL statistik (utvecklingen) i
 *  bakgrunden (best-effort). */
fun pushWeek(store: Store) {
    if (!leaderboardEnabled()) return
    val name = store.playerName()
    if (name.isBlank()) return
    val (stars, days) = weekTotals(store)
    val id = store.playerId()
    val base = DATABASE_URL.trimEnd('/')
    // Vecko-entry (topplistan)
    val week = JSONObject().put("name", name).put("stars", stars).put("days", days).toString()
    // fetchBoard reads back under the same week path, so each push overwrites this player's own
    // row for the current week.
    putJson("$base/weeks/${weekKey()}/$id.json", week)
    // All statistik (alltid senaste)
    val m = store.sessions(); val g = store.glosSessions()
    // This is the latest session timestamp across both session kinds, or 0 when there are no
    // sessions.
    val last = (m.map { it.millis } + g.map { it.millis }).maxOrNull() ?: 0L
    val player = JSONObject()
        .put("name", name).put("last", last)
        .put("totalStars", m.sumOf { it.stars } + g.sumOf { it.stars })
        .put("mRounds", m.size).put("mCorrect", m.sumOf { it.correct }).put("mTotal", m.sumOf { it.total })
        .put("gRounds", g.size).put("gCorrect", g.sumOf { it.correct }).put("gTotal", g.sumOf { it.total })
        .put("wKey", weekKey()).put("wStars", stars).put("wDays", days)
        .toString()
    putJson("$base/players/$id.json", player)
}

/** Hämtar veckans rader. onDone(null) = ingen backend/fel. */
fun fetchBoard(onDone: (List<Entry>?) -> Unit) {
    if (!leaderboardEnabled()) { onDone(null); return }
    val url = "${DATABASE_URL.trimEnd('/')}/weeks/${weekKey()}.json"
    Thread {
        val result = runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 8000
            val text = c.inputStream.bufferedReader().use { it.readText() }
            c.disconnect()
            // A literal "null" body, returned for a path that doesn't exist, becomes an empty
            // board. That is distinct from the null passed to onDone on error.
            if (text.isBlank() || text == "null") emptyList()
            else {
                val o = JSONObject(text)
                o.keys().asSequence().mapNotNull { id ->
                    val e = o.optJSONObject(id) ?: return@mapNotNull null
                    Entry(id, e.optString("name"), e.optInt("stars"), e.optInt("days"))
                }.toList()
            }
        }.getOrNull()
        // onDone runs on the main thread, so it may update the UI directly.
        Handler(Looper.getMainLooper()).post { onDone(result) }
    }.start()
}

// ---------------------------------------------------------------------------
// Glos-synk via /backups/{nyckel}.json.
// ---------------------------------------------------------------------------

/** Barnets namn → databasnyckel (små, utan å/ä/ö → a/o, bara a-z0-9, max 12 tecken). */
fun backupKey(name: String): String = name.lowercase()
    .map {
        // Example: "Åsa Ö2" lowercases to "åsa ö2" and maps to "asa o2". The filter then drops the
        // space, giving "asao2".
        when (it) {
            '\u00e5', '\u00e4' -> 'a'
            '\u00f6' -> 'o'
            else -> it
        }
    }
    .filter { ch -> ch in 'a'..'z' || ch in '0'..'9' }
    .joinToString("")
    .take(12)

private fun getText(url: String): String? = runCatching {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 8000; c.readTimeout = 8000
    val t = c.inputStream.bufferedReader().use { it.readText() }
    c.disconnect()
    // A blank body, a "null" body and any error all become null, so callers cannot tell absence
    // from failure.
    if (t.isBlank() || t == "null") null else t
}.getOrNull()

/** Slår ihop molnets glosor med telefonens och skriver tillbaka. */
fun pushBackup(store: Store, words: List<Word>) {
    val key = backupKey(store.playerName())
    if (!leaderboardEnabled() || key.isEmpty() || words.isEmpty()) return
    val url = "${DATABASE_URL.trimEnd('/')}/backups/$key.json"
    Thread {
        // A missing or unparseable cloud backup counts as an empty list, so the phone's words are
        // then written alone.
        val existing = getText(url)?.let {
            runCatching { parseGlosBackup(JSONObject(it).optString("text")) }.getOrNull()
        } ?: emptyList()
        val have = words.map { it.sv.lowercase() to it.foreign.lowercase() }.toSet()
        // Local words come first and take precedence. A cloud word is added only when its
        // lowercased Swedish/foreign pair is not already present locally. For example, local
        // ("Hund", "dog") hides cloud ("hund", "Dog").
        val merged = words + existing.filter {
            (it.sv.lowercase() to it.foreign.lowercase()) !in have
        }
        val body = JSONObject()
            .put("text", glosBackupText(merged))
            .put("updated", System.currentTimeMillis())
            .toString()
        putJson(url, body)
    }.start()
}

/** Hämtar backup-texten (null = inget/fel). */
fun fetchBackup(name: String, onDone: (String?) -> Unit) {
    val key = backupKey(name)
    if (!leaderboardEnabled() || key.isEmpty()) { onDone(null); return }
    val url = "${DATABASE_URL.trimEnd('/')}/backups/$key.json"
    Thread {
        val text = getText(url)?.let {
            // An absent or blank text field becomes null.
            runCatching { JSONObject(it).optString("text").ifBlank { null } }.getOrNull()
        }
        Handler(Looper.getMainLooper()).post { onDone(text) }
    }.start()
}

/** Spelarnamnen som redan använts — dubbletter (skiftlägesokänsligt)
 *  bortfiltrerade, bokstavsordnade. Null = ingen backend/fel. */
fun fetchPlayerNames(onDone: (List<String>?) -> Unit) {
    if (!leaderboardEnabled()) { onDone(null); return }
    Thread {
        val names = runCatching {
            val players = getText("${DATABASE_URL.trimEnd('/')}/players.json")
            // Spelarnyckel: players/{id}.name
            val fromPlayers = players?.let {
                val o = JSONObject(it)
                o.keys().asSequence().mapNotNull { id ->
                    o.optJSONObject(id)?.optString("name")?.takeIf(String::isNotBlank)
                }
            }.orEmpty()
            // Names are deduplicated by backup key, so "Åsa" and "asa" collapse into whichever
            // appears first. The result is then sorted case-insensitively.
            fromPlayers
                .distinctBy { backupKey(it) }
                .sortedBy { it.lowercase() }
                .toList()
        }.getOrNull()
        Handler(Looper.getMainLooper()).post { onDone(names) }
    }.start()
}
