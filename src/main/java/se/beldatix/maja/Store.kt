package se.beldatix.maja

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Store(context: Context) {
    private val prefs = context.getSharedPreferences("maja", Context.MODE_PRIVATE)

    // ---- Glosor ----
    fun words(): List<Word> {
        val raw = prefs.getString("words", "[]") ?: "[]"
        // One unparsable entry makes the whole list empty, not just that word.
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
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
        // apply() writes asynchronously, so this returns before the data is on disk.
        prefs.edit().putString("words", a.toString()).apply()
        pushBackup(this, list)
        // Backup i molnet (om länk finns) skrivs bakom kulisserna
        val url = webhookUrl()
        if (url.isNotBlank()) sendGlosBackupToWebhook(url, list)
    }

    // ---- Glos-spelomgångar ----
    fun glosSessions(): List<GlosSession> =
        (prefs.getString("gsessions", "") ?: "").lines().mapNotNull {
            val p = it.split("|")
            // Five-field lines load with mode 0; other field counts or bad numbers drop the line.
            if (p.size == 5 || p.size == 6) try { GlosSession(p[0].toLong(), p[1].toInt(), p[2].toInt(),
                p[3].toInt(), p[4].toInt(), if (p.size == 6) p[5].toInt() else 0) } catch (t: Throwable) { null } else null
        }

    fun addGlosSession(s: GlosSession) {
        val cur = prefs.getString("gsessions", "") ?: ""
        // Field order must match what glosSessions() parses.
        val line = "${s.millis}|${s.direction}|${s.correct}|${s.total}|${s.stars}|${s.mode}"
        // The empty check keeps the first stored line from starting with a blank line.
        prefs.edit().putString("gsessions", if (cur.isEmpty()) line else "$cur\n$line").apply()
        pushWeek(this)
    }

    // ---- Resultat ----
    fun sessions(): List<Session> =
        (prefs.getString("sessions", "") ?: "").lines().mapNotNull {
            val p = it.split("|")
            // Only exactly five fields are accepted; bad lines are silently skipped.
            if (p.size == 5) try { Session(p[0].toLong(), p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toInt()) } catch (t: Throwable) { null } else null
        }

    // ---- Molnlänk (webhook för backup) ----
    fun webhookUrl(): String = ""
    fun setWebhookUrl(url: String) { prefs.edit().putString("webhook", url).apply() }

    fun add(s: Session) {
        val cur = prefs.getString("sessions", "") ?: ""
        // Field order must match the parse in sessions().
        val line = "${s.millis}|${s.table}|${s.correct}|${s.total}|${s.stars}"
        prefs.edit().putString("sessions", if (cur.isEmpty()) line else "$cur\n$line").apply()
        // Skicka veckans resultat till topplistan
        pushWeek(this)
    }

    // ---- Topplista ----
    fun playerName(): String = prefs.getString("player_name", "") ?: ""
    fun setPlayerName(name: String) { prefs.edit().putString("player_name", name.trim().take(12)).apply() }

    /**
     * Created once and stored, so later calls return the same id.
     */
    fun playerId(): String {
        val cur = prefs.getString("player_id", null)
        if (cur != null) return cur
        // A UUID without dashes has 32 hex characters; the first 16 are kept.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        prefs.edit().putString("player_id", id).apply()
        return id
    }
}
