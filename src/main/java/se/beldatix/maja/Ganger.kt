/*
 * Runs the multiplication tab as a small state machine: a remembered Screen value decides what the
 * scrolling column shows, and each button moves between Home, Quiz, Result and Stats by assigning
 * a new value. A quiz builds ten questions and hands them to Round. When Round reports its
 * answers, the session is scored, added to the store, sent to the webhook and shown through
 * Outcome. Round and Outcome are also used by the word tab, so a change to either affects both
 * tabs.
 */
package se.beldatix.maja

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Fliken Gånger – multiplikationstabellerna. */
@Composable
fun Ganger(store: Store) {
    // The tab starts on Home. Switching to another tab removes Ganger from composition and drops
    // this state, so coming back always starts on Home again.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when (val s = screen) {
            Screen.Home -> {
                Image(painterResource(R.drawable.mascot), null, Modifier.size(96.dp))
                Text("Gångertabeller", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // Tabell 0 är Blandat, som i summaryText.
                (1..10).chunked(5).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { t ->
                            Button(onClick = { screen = Screen.Quiz(t) }, Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) { Text("$t") }
                        }
                    }
                }
                Button(onClick = { screen = Screen.Quiz(0) }) { Text("Blandat") }
                OutlinedButton(onClick = { screen = Screen.Stats }) { Text("📊 Statistik") }
            }
            is Screen.Quiz -> {
                // Tio frågor "a × b", b från 1–10; för Blandat är båda faktorerna slumpade.
                val questions = remember {
                    // For a single table, each multiplier 1–10 comes exactly once in shuffled
                    // order: table 7 gives (7, 4), (7, 9) and so on. For Blandat the ten pairs are
                    // drawn independently, so a pair can repeat. remember keeps the list fixed
                    // while the quiz is shown; otherwise each recomposition would draw new
                    // questions under Round's index.
                    if (s.table == 0) List(10) { (1..10).random() to (1..10).random() }
                    else (1..10).shuffled().map { s.table to it }
                }
                // check trims and parses the input. For 7 × 3 the input " 21 " gives 21, which is
                // compared with 21 and returns (true, "7 × 3 = 21") as the feedback answer.
                Round(
                    if (s.table == 0) "Blandat" else "Tabell ${s.table}",
                    questions.map { (a, b) -> "$a × $b" },
                    KeyboardType.Number,
                    check = { i, input ->
                        val (a, b) = questions[i]
                        // Ett tomt svar eller något annat än ett tal räknas inte; frågan står kvar.
                        input.trim().toIntOrNull()?.let { (it == a * b) to "$a × $b = ${a * b}" }
                    }
                ) { results ->
                    val correct = results.count { it }
                    val session = Session(System.currentTimeMillis(), s.table, correct, results.size, starsFor(correct, results.size))
                    // The session is added before sending, so store.sessions() passed along
                    // already includes it.
                    store.add(session)
                    sendToWebhook(store.webhookUrl(), session, store.sessions())
                    screen = Screen.Result(session)
                }
            }
            is Screen.Result -> {
                Outcome(s.session.correct, s.session.total, s.session.stars)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Leaving the Result branch discards the Quiz branch's remembered questions,
                    // so Igen draws a fresh set for the same table; table 0 repeats Blandat.
                    Button(onClick = { screen = Screen.Quiz(s.session.table) }) { Text("Igen") }
                    OutlinedButton(onClick = { screen = Screen.Home }) { Text("Klar") }
                }
            }
            Screen.Stats -> {
                Text(summaryText(store.sessions()), Modifier.fillMaxWidth())
                // Länken till fjärrloggen; Testa skickar ett testmeddelande utan omgång.
                var link by remember { mutableStateOf(store.webhookUrl()) }
                // link starts from the saved URL, but edits stay local until Spara stores the
                // trimmed text. Testa sends whatever is currently typed, saved or not.
                OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), label = { Text("Länk till fjärrloggen") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { store.setWebhookUrl(link.trim()) }) { Text("Spara") }
                    OutlinedButton(onClick = { sendToWebhook(link.trim(), null, store.sessions()) }) { Text("Testa") }
                }
                OutlinedButton(onClick = { screen = Screen.Home }) { Text("Tillbaka") }
            }
        }
    }
}

/**
 * En omgång: frågorna i tur och ordning, svaret skrivs in. check ger (rätt, facit) för fråga i,
 * eller null om svaret inte räknas. När alla är besvarade får onDone svaren, ett per fråga.
 */
@Composable
internal fun Round(
    title: String,
    questions: List<String>,
    keyboard: KeyboardType,
    check: (Int, String) -> Pair<Boolean, String>?,
    onDone: (List<Boolean>) -> Unit
) {
    val results = remember { mutableStateListOf<Boolean>() }
    var input by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf("") }
    // The current question index is not kept separately: it is the number of recorded answers.
    // Adding a result therefore both records the answer and moves on to the next question.
    val i = results.size
    Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    if (feedback.isNotEmpty()) Text(feedback, fontSize = 18.sp)
    if (i < questions.size) {
        Text("Fråga ${i + 1} av ${questions.size}")
        Text(questions[i], fontSize = 40.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            input, { input = it }, label = { Text("Svar") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard)
        )
        // When check returns null, input, feedback and results stay untouched and the same
        // question waits. Otherwise the answer is recorded, the feedback replaced and the field
        // cleared.
        Button(onClick = {
            check(i, input)?.let { (right, answer) ->
                feedback = if (right) "Rätt! $answer" else "Fel – rätt svar: $answer"
                results.add(right)
                input = ""
            }
        }) { Text("Svara") }
    } else {
        Button(onClick = { onDone(results.toList()) }) { Text("Se resultat") }
    }
}

/** "N av M rätt" och omgångens stjärnor; tre stjärnor firas. */
@Composable
internal fun Outcome(correct: Int, total: Int, stars: Int) {
    Text("$correct av $total rätt", fontSize = 28.sp, fontWeight = FontWeight.Bold)
    // stars must lie in 0..3, because 3 - stars is the count of empty stars and repeat throws on a
    // negative count. For example, 2 gives two filled stars and one empty star.
    Text("⭐".repeat(stars) + "☆".repeat(3 - stars), fontSize = 40.sp)
    if (stars == 3) Celebration()
}
