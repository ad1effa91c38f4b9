/*
 * Runs the word tab. The learner's word list is held in composable state, edited on Home, and
 * quizzed either as homework (active words) or as a memory test (archived words), in either
 * direction. Every change goes through save, which updates the state and the store together. A
 * quiz runs through GlosRound, which shuffles the words, lets Round ask them, then records and
 * sends a GlosSession and moves to Result. Cousins lists other players from fetchPlayerNames and
 * can quiz their backed-up words without changing the learner's own list.
 */
package se.beldatix.maja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Riktning 0: svenskan visas och glosan skrivs; 1: tvärtom. */
private val DIRECTIONS = listOf("svenska → glosa", "glosa → svenska")

/** Fliken Glosor – glosorna och förhören. */
@Composable
fun Glosor(store: Store) {
    var screen by remember { mutableStateOf<GScreen>(GScreen.Home) }
    // words is read from the store once, when the tab enters composition. After that every screen
    // reads this copy, which save keeps equal to what was last saved.
    var words by remember { mutableStateOf(store.words()) }
    // Varje ändring av glosorna går genom saveWords, som också tar backup.
    val save = { list: List<Word> -> words = list; store.saveWords(list) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        when (val s = screen) {
            GScreen.Home -> {
                Text("Glosor", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                var sv by remember { mutableStateOf("") }
                var foreign by remember { mutableStateOf("") }
                OutlinedTextField(sv, { sv = it }, label = { Text("Svenska") }, singleLine = true)
                OutlinedTextField(foreign, { foreign = it }, label = { Text("Glosa") }, singleLine = true)
                // A word is added only when both fields are non-blank; a rejected add leaves both
                // fields' text in place. The id is the current time in milliseconds, and both
                // sides are stored trimmed.
                Button(onClick = {
                    if (sv.isNotBlank() && foreign.isNotBlank()) {
                        save(words + Word(System.currentTimeMillis(), sv.trim(), foreign.trim()))
                        sv = ""
                        foreign = ""
                    }
                }) { Text("Lägg till") }
                // Homework uses only non-archived words. Both homework buttons are disabled while
                // none exist, so GlosRound never receives an empty list from here.
                val active = words.filter { !it.archived }
                DIRECTIONS.forEachIndexed { d, name ->
                    Button(onClick = { screen = GScreen.Quiz(d, memory = false) }, enabled = active.isNotEmpty()) { Text("Läxan: $name") }
                }
                OutlinedButton(onClick = { screen = GScreen.Saved }) { Text("Sparade") }
                OutlinedButton(onClick = { screen = GScreen.Stats }) { Text("📊 Statistik") }
                OutlinedButton(onClick = { screen = GScreen.Cousins }) { Text("Kusiner") }
                active.forEach { w ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${w.sv} – ${w.foreign}  ✔ ${w.right} ✘ ${w.wrong}", Modifier.weight(1f))
                        TextButton(onClick = { save(words.map { if (it == w) it.copy(archived = true) else it }) }) { Text("Lägg undan") }
                    }
                }
            }
            GScreen.Saved -> {
                Text("Sparade glosor", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                val saved = words.filter { it.archived }
                DIRECTIONS.forEachIndexed { d, name ->
                    Button(onClick = { screen = GScreen.Quiz(d, memory = true) }, enabled = saved.isNotEmpty()) { Text("Prova minnet: $name") }
                }
                saved.forEach { Text("${it.sv} – ${it.foreign}") }
                OutlinedButton(onClick = { screen = GScreen.Home }) { Text("Tillbaka") }
            }
            is GScreen.Quiz -> GlosRound(
                store, if (s.memory) "Prova minnet" else "Läxan", words.filter { it.archived == s.memory }, s.direction,
                if (s.memory) 1 else 0, { screen = it }
            ) { asked, results ->
                // Varje glosas rätt- eller felräknare ökar.
                save(words.map { w ->
                    val k = asked.indexOf(w)
                    // Words are matched to results by their position in asked. For asked = [katt,
                    // hund] and results = [true, false], katt gets right + 1 and hund gets wrong +
                    // 1. A word not asked has index -1 and is returned unchanged.
                    if (k < 0) w else if (results[k]) w.copy(right = w.right + 1) else w.copy(wrong = w.wrong + 1)
                })
            }
            // Kusinens glosor förhörs utan att de egna ändras.
            is GScreen.CousinQuiz -> GlosRound(store, "${s.from}s glosor", s.words, s.direction, 0, { screen = it }) { _, _ -> }
            is GScreen.Result -> {
                Outcome(s.session.correct, s.session.total, s.session.stars)
                if (s.wrong.isNotEmpty()) Text("Öva mer på:", fontWeight = FontWeight.SemiBold)
                s.wrong.forEach { Text("${it.sv} – ${it.foreign}") }
                Button(onClick = { screen = GScreen.Home }) { Text("Klar") }
            }
            GScreen.Stats -> {
                Text(glosSummaryText(words, store.glosSessions()))
                OutlinedButton(onClick = { screen = GScreen.Home }) { Text("Tillbaka") }
            }
            GScreen.Cousins -> Cousins(store) { screen = it }
        }
    }
}

/** Förhör varje glosa en gång i slumpad ordning, sparar och skickar omgången och visar resultatet. */
@Composable
private fun GlosRound(
    store: Store, title: String, list: List<Word>, direction: Int, mode: Int,
    go: (GScreen) -> Unit, onAnswered: (List<Word>, List<Boolean>) -> Unit
) {
    // The list is shuffled once and remembered, so question i in Round keeps meaning asked[i]
    // across recompositions, and the index-based result mapping stays correct.
    val asked = remember { list.shuffled() }
    val answer = { w: Word -> if (direction == 0) w.foreign else w.sv }
    // check never returns null here, so every input counts as an answer, including an empty one.
    // Direction 0 shows the Swedish side and expects the foreign side; direction 1 does the
    // reverse. The rules test shows that matches ignores case and extra spaces and accepts
    // alternatives split by , / or ;.
    Round(
        title, asked.map { if (direction == 0) it.sv else it.foreign }, KeyboardType.Text,
        check = { i, input -> matches(input, answer(asked[i])) to answer(asked[i]) }
    ) { results ->
        onAnswered(asked, results)
        // onAnswered has already saved the word counters at this point. The session is then added
        // before sending, so the history that is sent includes it. Because results[i] belongs to
        // asked[i], filterIndexed picks exactly the words answered wrong.
        val correct = results.count { it }
        val s = GlosSession(System.currentTimeMillis(), direction, correct, results.size, starsFor(correct, results.size), mode)
        store.addGlosSession(s)
        sendGlosToWebhook(store.webhookUrl(), s, store.glosSessions())
        go(GScreen.Result(s, asked.filterIndexed { i, _ -> !results[i] }))
    }
}

/** De andra spelarnas namn; ett namn hämtar den spelarens glosor och startar ett förhör på dem. */
@Composable
private fun Cousins(store: Store, go: (GScreen) -> Unit) {
    var names by remember { mutableStateOf<List<String>?>(null) }
    var message by remember { mutableStateOf("Hämtar…") }
    var direction by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the fetch runs once each time this screen enters composition. names stays
    // null until the reply arrives, which hides the name buttons while the waiting message shows.
    LaunchedEffect(Unit) {
        fetchPlayerNames { list ->
            names = list?.filter { backupKey(it) != backupKey(store.playerName()) }
            // The player's own entry is removed by comparing backupKey values, so any spelling
            // that gives the same key counts as the same player. A null list means the fetch
            // failed, while an empty list after filtering means there are no other players.
            message = when {
                list == null -> "Kunde inte hämta spelarna."
                names.isNullOrEmpty() -> "Inga andra spelare än."
                else -> ""
            }
        }
    }
    Text("Kusinernas glosor", fontSize = 28.sp, fontWeight = FontWeight.Bold)
    // 1 - direction toggles between 0 and 1. The current choice is passed into the quiz when a
    // name is clicked.
    OutlinedButton(onClick = { direction = 1 - direction }) { Text("Riktning: ${DIRECTIONS[direction]}") }
    names?.forEach { name ->
        Button(onClick = {
            fetchBackup(name) { text ->
                val words = text?.let { parseGlosBackup(it) }.orEmpty()
                // A failed fetch (null text) and a backup without parsable words both give an
                // empty list, and both show the same message.
                if (words.isEmpty()) message = "$name har inga glosor sparade."
                else go(GScreen.CousinQuiz(words, direction, name))
            }
        }) { Text(name) }
    }
    if (message.isNotEmpty()) Text(message)
    OutlinedButton(onClick = { go(GScreen.Home) }) { Text("Tillbaka") }
}
