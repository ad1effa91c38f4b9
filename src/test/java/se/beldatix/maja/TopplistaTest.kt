/*
 * Tests the leaderboard and the cloud backup. It covers the first-time name dialog, pushing the
 * week entry and the player total, the two ranked lists after a refresh, renaming, and the error
 * shown once the service stops. It also checks merging saved words with the backup in the
 * database, and the rules for week keys, weekly totals, database keys and player name lists.
 * Entries are written beforehand with putJson and read back from the recorded data map.
 */
package se.beldatix.maja

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Stub

@RunWith(RobolectricTestRunner::class)
class TopplistaTest {
    @get:Rule(order = 0) val stubs = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Builds the JSON with the same fields and order that the assertions expect from the app, so
     * entries can be compared as plain strings.
     */
    private fun entry(name: String, stars: Int, days: Int) = JSONObject().put("name", name).put("stars", stars).put("days", days).toString()

    @Test fun nameDialogPushRankingRefreshRename() {
        val store = Store(rule.activity)
        store.add(Session(System.currentTimeMillis(), 3, 10, 10, 3))
        val week = "$DATABASE_URL/weeks/${weekKey()}"
        putJson("$week/a.json", entry("Ada", 5, 3))
        putJson("$week/b.json", entry("Bo", 9, 1))
        putJson("$week/c.json", entry("Cy", 2, 3))
        waitFor { Stub.data.size == 3 }

        rule.onNodeWithText("Stjärnor").performClick()
        rule.onNodeWithText("Klar").performClick()
        rule.onNodeWithText("Vad ska du heta på topplistan?").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Maja")
        rule.onNodeWithText("Klar").performClick()
        val id = store.playerId()
        rule.waitUntil(10_000) { Stub.data["players/$id"] != null && Stub.data["weeks/${weekKey()}/$id"] != null }
        // The single stored 10/10 session with 3 stars on one day becomes the pushed entry with 3
        // stars and 1 day.
        assertEquals(entry("Maja", 3, 1), Stub.data["weeks/${weekKey()}/$id"])
        assertEquals(3, JSONObject(Stub.data["players/$id"]!!).getInt("totalStars"))

        rule.onNodeWithText("🔄 Uppdatera").performScrollTo().performClick()
        // The own row is marked (du), so its appearance means the refreshed lists are drawn. By
        // stars the order is 9, 5, 3 (own), 2. By days, the two 3-day entries come first in star
        // order 5 then 2, then the 1-day entries 9 then own 3. texts per medal returns the stars
        // list first because it is higher on screen.
        rule.waitUntil(10_000) { rule.texts("(du)").isNotEmpty() }
        // Stjärnlistan först, sedan dagarna (lika många dagar avgörs av stjärnorna).
        assertEquals(
            listOf("🥇 Bo", "🥇 Ada", "🥈 Ada", "🥈 Cy", "🥉 Maja (du)", "🥉 Bo", "4. Cy", "4. Maja (du)"),
            listOf("🥇", "🥈", "🥉", "4.").flatMap { rule.texts(it) }
        )

        rule.onNodeWithText("✏️ Namn").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Mia")
        rule.onNodeWithText("Klar").performClick()
        // The rename must replace the entry under the same id within the same week.
        rule.waitUntil(10_000) { Stub.data["weeks/${weekKey()}/$id"] == entry("Mia", 3, 1) }
        assertEquals("Mia", store.playerName())

        // Once the service is stopped, a refresh cannot reach it and must show the error text.
        Stub.stop()
        rule.onNodeWithText("🔄 Uppdatera").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.texts("Kunde inte hämta listan").isNotEmpty() }
    }

    @Test fun saveWordsMergesCloudBackup() {
        val store = Store(rule.activity)
        // asaol is the backupKey of the name set below, so saving the words merges with this
        // entry.
        putJson("$DATABASE_URL/backups/asaol.json",
            JSONObject().put("text", glosBackupText(listOf(Word(1, "katt", "cat"), Word(2, "hund", "dog")))).toString())
        waitFor { Stub.data.isNotEmpty() }
        store.setPlayerName("Åsa-Öl")
        store.saveWords(listOf(Word(3, "Hund", "DOG"), Word(4, "häst", "horse")))
        waitFor { Stub.data["backups/asaol"]!!.contains("häst") }
        val text = JSONObject(Stub.data["backups/asaol"]!!).getString("text")
        // Local Hund and häst merged with the backed-up katt and hund give three words that keep
        // the local Hund. The stored text must also already be in the form glosBackupText writes.
        assertEquals(listOf("Hund", "häst", "katt"), parseGlosBackup(text).map { it.sv })
        assertEquals(glosBackupText(parseGlosBackup(text)), text)
    }

    @Test fun rules() {
        // Veckonyckeln följer ISO-veckoåret vid årsskiftet.
        assertEquals("2026-W53", weekKey(LocalDate.of(2027, 1, 1)))
        assertEquals("2025-W01", weekKey(LocalDate.of(2024, 12, 30)))

        // Veckans summa: bara sedan måndag, och en dag räknas en gång för båda sorternas omgångar.
        val store = Store(rule.activity)
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        store.add(Session(millisAt(monday), 2, 10, 10, 3))
        store.add(Session(millisAt(monday.minusDays(1)), 2, 10, 10, 3))
        store.addGlosSession(GlosSession(millisAt(monday), 0, 4, 5, 2))
        // Since Monday: 3 stars from the Monday round plus 2 from the word session. The Sunday
        // round falls outside the week, and both Monday sessions count as a single day.
        assertEquals(5 to 1, weekTotals(store))

        // Databasnyckeln: å/ä/ö blir a/o, annat faller bort, högst 12 tecken.
        assertEquals("asaolmaja12x", backupKey("Åsa-Öl Maja 12 x y!"))

        // Namnen med samma nyckel visas en gång, i bokstavsordning.
        listOf("Åsa", "asa", "bo", "Cy").forEachIndexed { i, n ->
            putJson("$DATABASE_URL/players/p$i.json", JSONObject().put("name", n).toString())
        }
        waitFor { Stub.data.size == 4 }
        var names: List<String>? = null
        fetchPlayerNames { names = it }
        waitFor { names != null }
        // Of the two names sharing one key only one is shown, and the rest are ordered by letter
        // regardless of case.
        assertEquals(listOf("bo", "Cy", "Åsa"), names)
    }
}
