/*
 * Tests the multiplication tab in Robolectric. It plays a full round on table 7 and checks the
 * scoring, the storage and the posted JSON. It also checks the statistics screen with its link
 * field, and the pure rules for stars, weekly counts, the summary text and the reading of stored
 * sessions. Rule order 0 starts the request recorders before the activity launches, so outgoing
 * requests are captured from the start.
 */
package se.beldatix.maja

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Stub

@RunWith(RobolectricTestRunner::class)
class GangerTest {
    @get:Rule(order = 0) val stubs = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun answer(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("Svara").performClick()
    }

    @Test fun roundIsScoredSavedAndSent() {
        val store = Store(rule.activity)
        store.setWebhookUrl("http://localhost/logg")
        rule.onNodeWithText("7").performClick()
        repeat(10) { i ->
            val (a, b) = rule.texts(" × ").first { Regex("""\d+ × \d+""").matches(it) }.split(" × ").map { it.toInt() }
            assertEquals(7, a)
            if (i == 0) {
                // check rejects the empty answer, so the counter must still read question 1, and
                // the field stays empty for the real answer typed next.
                answer("")
                rule.onNodeWithText("Fråga 1 av 10").assertExists()
            }
            // Only the fifth question (i == 4) is answered wrong, with one more than the product.
            // The round therefore ends at 9 of 10, which gives two stars.
            answer(if (i == 4) "${a * b + 1}" else "${a * b}")
            if (i == 4) rule.onNodeWithText("Fel – rätt svar: 7 × $b = ${7 * b}").assertExists()
        }
        rule.onNodeWithText("Se resultat").performClick()
        rule.onNodeWithText("9 av 10 rätt").assertExists()
        rule.onNodeWithText("⭐⭐☆").assertExists()
        assertEquals(listOf(7 to 9), store.sessions().map { it.table to it.correct })
        waitFor { Stub.posts.isNotEmpty() }
        val post = JSONObject(Stub.posts[0])
        assertEquals("multiplikation", post.getString("subject"))
        assertEquals(9, post.getInt("correct"))
    }

    @Test fun statsShowSummaryAndLinkIsSavedAndTested() {
        val store = Store(rule.activity)
        // The session is stored before Statistik is opened, so the stats screen composes with it
        // and its summary must match summaryText exactly.
        store.add(Session(System.currentTimeMillis(), 0, 6, 10, 1))
        rule.onNodeWithText("📊 Statistik").performClick()
        rule.onNodeWithText(summaryText(store.sessions())).assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("http://localhost/logg")
        // The column scrolls, so the buttons may lie below the visible area; performScrollTo
        // brings each one into view before it is clicked.
        rule.onNodeWithText("Spara").performScrollTo().performClick()
        assertEquals("http://localhost/logg", store.webhookUrl())
        rule.onNodeWithText("Testa").performScrollTo().performClick()
        waitFor { Stub.posts.isNotEmpty() }
        assertTrue(JSONObject(Stub.posts[0]).getBoolean("test"))
    }

    @Test fun rules() {
        // Stjärnor vid gränserna: alla rätt, 80 %, hälften.
        assertEquals(listOf(3, 2, 1, 1, 0), listOf(10, 8, 7, 5, 4).map { starsFor(it, 10) })
        assertEquals(listOf(2, 1, 0), listOf(5, 3, 2).map { starsFor(it, 7) })

        // Veckan börjar på måndag; 3, 6 och 10 omgångar ger 1, 2 och 3 veckostjärnor.
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val sunday = Session(millisAt(monday.minusDays(1)), 2, 5, 10, 1)
        fun week(n: Int) = listOf(sunday) + List(n) { Session(millisAt(monday), 2, 5, 10, 1) }
        assertEquals(2, roundsThisWeek(week(2)))
        assertEquals(listOf(0, 1, 1, 2, 2, 3), listOf(2, 3, 5, 6, 9, 10).map { weeklyStars(week(it)) })

        // Sammanfattningen: en dag räknas en gång, procent per tabell, de tio senaste med den nyaste först.
        val today = LocalDate.now()
        // Eleven sessions one minute apart from 08:00, all 7/10; only the last one (08:10) is
        // Blandat. Ten sessions of table 3 and one Blandat each give 70 %. The list of ten drops
        // the 08:00 session, so it runs from 08:10 down to 08:01.
        val rounds = List(11) { Session(millisAt(today, 8) + it * 60_000L, if (it == 10) 0 else 3, 7, 10, 1) }
        val text = summaryText(rounds)
        assertTrue(text.contains("Tränat 1 av de senaste 7 dagarna"))
        assertTrue(text.contains("Blandat: 70 % (1 omgångar)\nTabell 3: 70 % (10 omgångar)"))
        val last = text.substringAfter("Senaste omgångarna:\n").lines().filter { it.isNotEmpty() }
        assertEquals(10, last.size)
        assertTrue(last[0].endsWith("08:10 Blandat 7/10") && last[9].endsWith("08:01 Tabell 3 7/10"))

        // Felaktiga rader i det sparade hoppas över.
        rule.activity.getSharedPreferences("maja", Context.MODE_PRIVATE).edit()
            .putString("sessions", "1|2|3|4|5\nx|2|3|4|5\n1|2|3|4\n6|7|8|9|0").commit()
        // The row with a non-numeric first field and the row with only four fields are dropped.
        // commit() writes synchronously, so the new Store reads the edited value.
        assertEquals(listOf(1L, 6L), Store(rule.activity).sessions().map { it.millis })
    }
}
