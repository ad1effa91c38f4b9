/*
 * Drives the word tab through Robolectric. It covers adding words and doing homework, archiving
 * and memory quizzes with statistics, and quizzing another player's backed-up words. It also
 * checks the pure rules for answer matching, the backup text, the webhook backup split and the
 * reading of stored sessions. The helpers type into fields by their label, scroll before clicking,
 * and answer each question by recognising which prompt is on screen.
 */
package se.beldatix.maja

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Stub

@RunWith(RobolectricTestRunner::class)
class GlosorTest {
    @get:Rule(order = 0) val stubs = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use builds a new Store and reads what is persisted at that moment.
     */
    private val store get() = Store(rule.activity)

    @Before fun openTab() = rule.onNodeWithText("Glosor").performClick().let {}

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    /** Svarar på varje fråga: facit i other case och med extra mellanslag, eller fel för ordet wrong. */
    private fun answerAll(words: List<Word>, wrong: String? = null) {
        while (rule.texts("Fråga ").isNotEmpty()) {
            // The prompt on screen identifies the word. The correct answer is sent with a leading
            // space, in upper case and with doubled spaces, so the tolerance of matches is
            // exercised on every question.
            val w = words.first { rule.onAllNodesWithText(it.sv).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasSetTextAction()).performTextInput(if (w.sv == wrong) "fel" else " " + w.foreign.uppercase().replace(" ", "  "))
            click("Svara")
        }
        click("Se resultat")
    }

    private fun add(sv: String, foreign: String) {
        field("Svenska", sv)
        field("Glosa", foreign)
        click("Lägg till")
    }

    @Test fun addWordsAndDoHomework() {
        // This add is rejected because Glosa is blank, but Svenska keeps "katt". The next call
        // types only into Glosa, so the word added is katt – the cat.
        add("katt", "")
        assertTrue(store.words().isEmpty())
        add("", "the cat")
        add("hund", "dog")
        click("Läxan: svenska → glosa")
        // hund is answered wrong, which gives 1 of 2 and lists "hund – dog" under Öva mer på.
        answerAll(listOf(Word(0, "katt", "the cat"), Word(0, "hund", "dog")), wrong = "hund")
        rule.onNodeWithText("1 av 2 rätt").assertExists()
        rule.onNodeWithText("hund – dog").assertExists()
        assertEquals(listOf("katt" to (1 to 0), "hund" to (0 to 1)), store.words().map { it.sv to (it.right to it.wrong) })
        assertEquals(listOf(0 to 1), store.glosSessions().map { it.mode to it.correct })
    }

    @Test fun savedWordsAndStats() {
        add("häst", "horse")
        click("Lägg undan")
        click("Sparade")
        rule.onNodeWithText("häst – horse").assertExists()
        click("Prova minnet: glosa → svenska")
        // Direction 1 shows the foreign side, so the pair is passed swapped: the prompt is horse
        // and the expected answer is häst.
        answerAll(listOf(Word(0, "horse", "häst")))
        rule.onNodeWithText("1 av 1 rätt").assertExists()
        assertEquals(listOf(1 to 1), store.glosSessions().map { it.mode to it.direction })
        click("Klar")
        click("📊 Statistik")
        rule.onNodeWithText(glosSummaryText(store.words(), store.glosSessions())).assertExists()
    }

    @Test fun cousinsWords() {
        store.saveWords(listOf(Word(1, "sol", "sun")))
        // A second Store whose preferences file is redirected acts as another player on the same
        // device.
        val ada = Store(object : ContextWrapper(rule.activity) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("ada", mode)
        })
        ada.setPlayerName("Ada")
        ada.saveWords(listOf(Word(2, "måne", "moon"), Word(3, "stjärna", "star")))
        pushWeek(ada)
        // Both the backup and the player entry must exist before Kusiner is opened, because the
        // name list is fetched only once, when that screen is entered.
        waitFor { Stub.data["backups/ada"] != null && Stub.data["players/${ada.playerId()}"] != null }
        click("Kusiner")
        rule.waitUntil(10_000) { rule.texts("Ada").isNotEmpty() }
        click("Ada")
        rule.waitUntil(10_000) { rule.texts("Adas glosor").isNotEmpty() }
        answerAll(listOf(Word(0, "måne", "moon"), Word(0, "stjärna", "star")))
        rule.onNodeWithText("2 av 2 rätt").assertExists()
        // The cousin quiz leaves the learner's own words and counters exactly as they were.
        assertEquals(listOf(Word(1, "sol", "sun")), store.words())
    }

    @Test fun rules() {
        // Svaret: skiftläge, mellanslag och alternativ delade med , / ; räknas; tomt är fel.
        assertTrue(matches("  THE   Dog ", "the dog"))
        assertTrue(listOf("vovve", "jycke", "byracka").all { matches(it, "hund, vovve/jycke; byracka") })
        assertFalse(matches("", "hund,"))
        assertFalse(matches("katt", "hund/vovve"))

        // Backupfilen: tur och retur, rubrik och trasiga rader hoppas över.
        val words = listOf(Word(1, "sol", "sun", 2, 1), Word(2, "måne", "moon", archived = true))
        val read = parseGlosBackup(glosBackupText(words) + "bara en kolumn\n||tom\n")
        // The ids are set to 1 and 2 before comparing, so the round trip is checked on every field
        // except the id.
        assertEquals(words, read.mapIndexed { i, w -> w.copy(id = i + 1L) })

        // Fjärrloggens backup: fält om högst 250 tecken, 12 fält, resten anges som trunkerat, sparade sist.
        val many = List(200) { Word(it.toLong(), "ord$it", "x".repeat(30), archived = it < 180) }
        sendGlosBackupToWebhook("http://localhost/logg", many)
        waitFor { Stub.posts.isNotEmpty() }
        val post = JSONObject(Stub.posts[0])
        val fields = (1..12).map { post.getString("c$it") }
        assertTrue(post.getBoolean("truncated") && fields.all { it.length in 1..250 })
        assertEquals(fields.sumOf { it.lines().size }, post.getInt("count"))
        assertTrue(fields[0].startsWith("ord180||") && fields[4].startsWith("ord179||") && fields[11].endsWith("||1"))

        // Omgångar med fem fält läses med läge 0.
        rule.activity.getSharedPreferences("maja", Context.MODE_PRIVATE).edit()
            .putString("gsessions", "1|0|3|4|1\n2|1|4|4|3|1\n3|1|x|4|3").commit()
        // The row with x is dropped, which leaves two sessions with modes 0 and 1.
        assertEquals(listOf(0, 1), store.glosSessions().map { it.mode })
    }
}
