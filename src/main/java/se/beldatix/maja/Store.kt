/*
 * Persists word lists, two kinds of rounds, the player identity and a remote-log URL in one
 * private SharedPreferences file, and builds text summaries and JSON reports from them. Words are
 * kept as a JSON array. Rounds are appended as newline-separated, pipe-delimited lines and parsed
 * back leniently, dropping any line that doesn't fit. Saving words calls pushBackup and, when a
 * URL is set, also posts a field-packed backup; adding a round calls pushWeek. Every network send
 * goes through postJson, which runs on its own thread and swallows failures, so the stored data
 * never waits on a send.
 */
package se.beldatix.maja

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID

class Store(context: Context) {
    /**
     * Every setter uses apply(), so the write to disk is queued asynchronously while a read right
     * afterwards already sees the new value in memory.
     */
    private val prefs = context.getSharedPreferences("maja", Context.MODE_PRIVATE)

    // ---- Glosor ----
    fun words(): List<Word> {
        val raw = prefs.getString("words", "[]") ?: "[]"
        // A single malformed entry makes the whole list come back empty rather than partly read; a
        // missing key parses as an empty array.
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // id, sv and foreign are required; right, wrong and archived fall back to 0, 0 and
                // false when absent.
                Word(o.getLong("id"), o.getString("sv"), o.getString("foreign"),
                    o.optInt("right"), o.optInt("wrong"), o.optBoolean("archived"))
            }
        } catch (t: Throwable) { emptyList() }
    }

    fun saveWords(list: List<Word>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().put("id", it.id).put("sv", it.sv).put("foreign", it.foreign)
                .put("right", it.right).put("wrong", it.wrong).put("archived", it.archived))
        }
        prefs.edit().putString("words", a.toString()).apply()
        pushBackup(this, list)
        // Backup i molnet (om länk finns) skrivs bakom kulisserna
        val url = webhookUrl()
        // A blank URL disables the remote backup; the post runs on its own thread, so saveWords
        // does not wait for it.
        if (url.isNotBlank()) sendGlosBackupToWebhook(url, list)
    }

    // ---- Glos-spelomgångar ----
    fun glosSessions(): List<GlosSession> =
        (prefs.getString("gsessions", "") ?: "").lines().mapNotNull {
            val p = it.split("|")
            // Five-field lines get mode 0. A line with a non-numeric field or any other field
            // count is dropped, including the single empty line that an empty store yields.
            if (p.size == 5 || p.size == 6) try { GlosSession(p[0].toLong(), p[1].toInt(), p[2].toInt(),
                p[3].toInt(), p[4].toInt(), if (p.size == 6) p[5].toInt() else 0) } catch (t: Throwable) { null } else null
        }

    fun addGlosSession(s: GlosSession) {
        val cur = prefs.getString("gsessions", "") ?: ""
        // Always writes six fields with mode last, so the line reads back through the six-field
        // branch above.
        val line = "${s.millis}|${s.direction}|${s.correct}|${s.total}|${s.stars}|${s.mode}"
        // A newline is added only when text already exists, so the store never holds blank lines.
        prefs.edit().putString("gsessions", if (cur.isEmpty()) line else "$cur\n$line").apply()
        pushWeek(this)
    }

    // ---- Resultat ----
    fun sessions(): List<Session> =
        (prefs.getString("sessions", "") ?: "").lines().mapNotNull {
            val p = it.split("|")
            // Only lines with exactly five numeric fields count; every other line is skipped.
            if (p.size == 5) try { Session(p[0].toLong(), p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toInt()) } catch (t: Throwable) { null } else null
        }

    // ---- Molnlänk (webhook för backup) ----
    fun webhookUrl(): String = prefs.getString("webhook", BuildConfig.DEFAULT_WEBHOOK) ?: ""
    /**
     * The URL is stored as given, and the build-config default applies only while nothing is
     * stored; an empty value turns off every sender, since each one returns early on a blank URL.
     */
    fun setWebhookUrl(url: String) { prefs.edit().putString("webhook", url).apply() }

    /**
     * Appends the round as one five-field line in the order sessions() parses, then calls
     * pushWeek.
     */
    fun add(s: Session) {
        val cur = prefs.getString("sessions", "") ?: ""
        val line = "${s.millis}|${s.table}|${s.correct}|${s.total}|${s.stars}"
        prefs.edit().putString("sessions", if (cur.isEmpty()) line else "$cur\n$line").apply()
        // Skicka veckans resultat till topplistan
        pushWeek(this)
    }

    // ---- Topplista ----
    fun playerName(): String = prefs.getString("player_name", "") ?: ""
    /**
     * The name is trimmed and cut to 12 characters, e.g. "  abcdefghijklmnop " becomes
     * "abcdefghijkl".
     */
    fun setPlayerName(name: String) { prefs.edit().putString("player_name", name.trim().take(12)).apply() }

    /**
     * Created on the first call and reused after that: a random UUID without dashes has 32 hex
     * digits, and the first 16 are kept.
     */
    fun playerId(): String {
        val cur = prefs.getString("player_id", null)
        if (cur != null) return cur
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        prefs.edit().putString("player_id", id).apply()
        return id
    }
}

/**
 * Compares case-insensitively after trimming and collapsing whitespace, first against the whole
 * answer and then against each part split on comma, slash or semicolon. Example: answer "to go, to
 * run" and input " To  Run" both give "to run" for the second part, so it matches. Blank input is
 * always rejected.
 */
fun matches(input: String, answer: String): Boolean {
    val norm = { s: String -> s.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ") }
    val given = norm(input)
    if (given.isEmpty()) return false
    if (norm(answer) == given) return true
    return answer.split(',', '/', ';').map { norm(it) }.any { it == given }
}

fun summaryText(sessions: List<Session>): String {
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    val today = LocalDate.now()
    val last7 = (0..6).map { today.minusDays(it.toLong()) }
    // Counts distinct dates within the seven days ending today, so several rounds on one day count
    // once.
    val daysTrained = sessions.map { it.date }.toSet().count { it in last7 }

    // Table 0 stands for mixed practice.
    val tableName = { t: Int -> if (t == 0) "Blandat" else "Tabell $t" }
    val sb = StringBuilder()
    sb.appendLine("Bergmans Läxhjälp – multiplikation, statistik")
    sb.appendLine("Tränat ${daysTrained} av de senaste 7 dagarna")
    sb.appendLine("Omgångar denna vecka: ${roundsThisWeek(sessions)} (veckostjärnor: ${weeklyStars(sessions)} av 3)")
    sb.appendLine("Stjärnor totalt: ${sessions.sumOf { it.stars }}")
    sb.appendLine()
    sb.appendLine("Träffsäkerhet per tabell:")
    // Tables are listed in ascending order; the integer percentage truncates, e.g. 17 of 20 gives
    // 85 and 2 of 3 gives 66.
    sessions.groupBy { it.table }.toSortedMap().forEach { (t, list) ->
        val c = list.sumOf { it.correct }
        val total = list.sumOf { it.total }
        sb.appendLine("${tableName(t)}: ${100 * c / total} % (${list.size} omgångar)")
    }
    sb.appendLine()
    sb.appendLine("Senaste omgångarna:")
    // Rounds are stored in the order they were added, so the last ten, reversed, are the newest
    // first.
    sessions.takeLast(10).reversed().forEach { s ->
        sb.appendLine("${s.dateTime.format(fmt)} ${tableName(s.table)} ${s.correct}/${s.total}")
    }
    return sb.toString()
}

// --- Glosbackup ---

const val BACKUP_HEADER = "LÄXAPP-GLOSOR v1"

/** Innehåll för glosbackupens textfil: rubrik, kolumnrad och en glosa per rad. */
fun glosBackupText(words: List<Word>): String {
    val sb = StringBuilder()
    sb.appendLine(BACKUP_HEADER)
    sb.appendLine("svenska||glosa||rätt||fel||sparad")
    words.forEach { w ->
        sb.appendLine("${w.sv}||${w.foreign}||${w.right}||${w.wrong}||${if (w.archived) 1 else 0}")
    }
    return sb.toString()
}

/** Läser glosbackupens textfil. Otolkningsbara rader hoppas över. */
fun parseGlosBackup(text: String): List<Word> {
    // Ids are the current milliseconds plus the index among kept lines, so they are distinct and
    // ascending within one import.
    val now = System.currentTimeMillis()
    return text.lines().mapNotNull { line ->
        val p = line.split("||")
        // Skips the header, the column line and any line with fewer than two double-pipe fields.
        if (p.size < 2 || line.startsWith(BACKUP_HEADER) || line.startsWith("svenska||")) return@mapNotNull null
        val sv = p[0].trim(); val f = p[1].trim()
        if (sv.isEmpty() || f.isEmpty()) null
        else Word(0, sv, f, p.getOrNull(2)?.trim()?.toIntOrNull() ?: 0,
            p.getOrNull(3)?.trim()?.toIntOrNull() ?: 0, p.getOrNull(4)?.trim() == "1")
    }.mapIndexed { i, w -> w.copy(id = now + i) }
}

/**
 * Skickar glosbackupen till fjärrloggen som numrerade textfält (c1…c12).
 * Varje fält rymmer högst 250 tecken och delas vid hela rader; längre rader
 * kortas. Det som inte ryms anges i "truncated".
 */
fun sendGlosBackupToWebhook(url: String, words: List<Word>) {
    if (url.isBlank()) return
    val CHARS_PER_FIELD = 250
    val FIELDS = 12
    // Active words keep their stored order, followed by archived words with the highest id first.
    val ordered = words.filter { !it.archived } + words.filter { it.archived }.sortedByDescending { it.id }
    val lines = ordered.map { "${it.sv}||${it.foreign}||${it.right}||${it.wrong}||${if (it.archived) 1 else 0}" }
    val fields = mutableListOf<String>()
    var cur = StringBuilder()
    var n = 0
    var overflow = false
    for (line in lines) {
        // An over-long line is cut to 250 characters so it can fill one field alone.
        val l = if (line.length > CHARS_PER_FIELD) line.take(CHARS_PER_FIELD) else line
        // Lines are joined with newlines until the next one would pass 250 characters: three
        // 100-character lines give a 201-character first field and a second field with the third
        // line.
        if (cur.isNotEmpty() && cur.length + 1 + l.length > CHARS_PER_FIELD) {
            fields.add(cur.toString()); cur = StringBuilder()
        }
        // Once twelve fields are full, no further line can be placed, so the loop stops and marks
        // overflow.
        if (fields.size >= FIELDS) { overflow = true; break }
        if (cur.isNotEmpty()) cur.append('\n')
        cur.append(l); n++
    }
    // Flushes the last partial field while there is still room for it.
    if (cur.isNotEmpty() && fields.size < FIELDS) fields.add(cur.toString())

    val obj = JSONObject()
    obj.put("player", "Elsa")
    obj.put("subject", "glosor_backup")
    obj.put("time", LocalDateTime.now().toString())
    // count is the number of lines placed, not the number of words.
    obj.put("count", n)
    obj.put("truncated", overflow || n < lines.size)
    // All twelve c fields are always sent; unused ones are empty strings.
    for (i in 1..FIELDS) obj.put("c$i", fields.getOrElse(i - 1) { "" })
    postJson(url, obj.toString())
}

fun glosSummaryText(words: List<Word>, sessions: List<GlosSession>): String {
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    val today = LocalDate.now()
    val last7 = (0..6).map { today.minusDays(it.toLong()) }
    val daysTrained = sessions.map { it.date }.toSet().count { it in last7 }
    val sb = StringBuilder()
    sb.appendLine("Bergmans Läxhjälp – glosor, statistik")
    sb.appendLine("Tränat ${daysTrained} av de senaste 7 dagarna")
    sb.appendLine("Stjärnor totalt: ${sessions.sumOf { it.stars }}")
    sb.appendLine()
    // Mode 0 and mode 1 rounds are reported separately, and a mode with no rounds is left out
    // entirely.
    listOf(0 to "Läxan", 1 to "Prova minnet").forEach { (mode, name) ->
        val list = sessions.filter { it.mode == mode }
        if (list.isNotEmpty()) {
            val c = list.sumOf { it.correct }; val total = list.sumOf { it.total }
            sb.appendLine("$name: ${100 * c / total} % rätt (${list.size} omgångar)")
        }
    }
    // Up to five words with at least one wrong answer, most wrong first; because the sort is
    // stable, ties keep their stored order.
    val hardest = words.filter { it.wrong > 0 }.sortedByDescending { it.wrong }.take(5)
    if (hardest.isNotEmpty()) {
        sb.appendLine()
        sb.appendLine("Svåraste glosorna:")
        hardest.forEach { sb.appendLine("${it.sv} – ${it.foreign} (${it.wrong} fel)") }
    }
    sb.appendLine()
    sb.appendLine("Senaste omgångarna:")
    sessions.takeLast(10).reversed().forEach { s ->
        sb.appendLine("${s.dateTime.format(fmt)} ${if (s.mode == 1) "Minne" else "Läxa"} ${s.correct}/${s.total}")
    }
    return sb.toString()
}

/** Skickar JSON med POST i en egen tråd; fel ignoreras tyst. */
private fun postJson(url: String, body: String) {
    // Each call gets a fresh thread, so the caller never blocks and no result or error reaches it.
    Thread {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 5000
            c.readTimeout = 5000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The body is sent as UTF-8 bytes.
            c.outputStream.use { it.write(body.toByteArray()) }
            c.responseCode // läs svaret så anropet helt genomförs
            c.disconnect()
        } catch (_: Throwable) {
            // Fel ignoreras.
        }
    }.start()
}

/** Skickar resultatet till fjärrloggen i en egen tråd. Utan omgång skickas ett testmeddelande. */
fun sendToWebhook(url: String, s: Session?, sessions: List<Session>) {
    if (url.isBlank()) return
    val obj = JSONObject()
    obj.put("player", "Elsa")
    obj.put("subject", "multiplikation")
    // A null round marks the message as a test and omits the round fields, but the weekly and
    // total figures are still sent.
    obj.put("test", s == null)
    if (s != null) {
        obj.put("time", s.dateTime.toString())
        obj.put("table", s.table)
        obj.put("correct", s.correct)
        obj.put("total", s.total)
        obj.put("stars", s.stars)
    }
    obj.put("rounds_this_week", roundsThisWeek(sessions))
    obj.put("week_stars", weeklyStars(sessions))
    obj.put("total_stars", sessions.sumOf { it.stars })
    obj.put("total_rounds", sessions.size)
    obj.put("total_correct", sessions.sumOf { it.correct })
    // Wrong answers are summed per round as total minus correct, e.g. rounds 8/10 and 5/6 give 3.
    obj.put("total_wrong", sessions.sumOf { it.total - it.correct })
    postJson(url, obj.toString())
}

/** Skickar glosomgången till fjärrloggen i en egen tråd – fel tyst. */
fun sendGlosToWebhook(url: String, s: GlosSession, sessions: List<GlosSession>) {
    if (url.isBlank()) return
    val obj = JSONObject()
    obj.put("player", "Elsa")
    obj.put("subject", "glosor")
    // Vocabulary rounds are never flagged as tests.
    obj.put("test", false)
    obj.put("time", s.dateTime.toString())
    obj.put("direction", s.direction)
    obj.put("mode", s.mode)
    obj.put("correct", s.correct)
    obj.put("total", s.total)
    obj.put("stars", s.stars)
    obj.put("total_stars", sessions.sumOf { it.stars })
    obj.put("total_rounds", sessions.size)
    obj.put("total_correct", sessions.sumOf { it.correct })
    obj.put("total_wrong", sessions.sumOf { it.total - it.correct })
    postJson(url, obj.toString())
}

/** Stjärnor för en omgång: alla rätt ger 3, minst 80 % ger 2, minst hälften ger 1. */
fun starsFor(correct: Int, total: Int): Int = when {
    correct == total -> 3
    // Thresholds use integer division and so round down: with total 7, 7*8/10 is 5, so 5 correct
    // (about 71 %) already earns 2 stars. 0 of 0 counts as all correct and gives 3.
    correct >= total * 8 / 10 -> 2
    correct >= total / 2 -> 1
    else -> 0
}

fun roundsThisWeek(sessions: List<Session>): Int {
    // The week starts on Monday, or today if today is Monday, whatever the locale; rounds dated
    // after today also count.
    val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    return sessions.count { !it.date.isBefore(monday) }
}

/** Veckostjärnor: 10 omgångar under veckan = 3 stjärnor, 6 = 2, 3 = 1. */
fun weeklyStars(sessions: List<Session>): Int {
    // Example: 7 rounds this week pass the 6 threshold and give 2 stars.
    val rounds = roundsThisWeek(sessions)
    return when {
        rounds >= 10 -> 3
        rounds >= 6 -> 2
        rounds >= 3 -> 1
        else -> 0
    }
}
