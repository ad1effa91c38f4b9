/*
 * Builds the "Min träning" statistics page from two lists of saved sessions, multiplication and
 * glosor, which are read from the store once and merged into a per-date question count. That map
 * drives the day streak, the days-trained-this-week figure and a 14-day bar chart. Star, question
 * and correct-answer totals are summed over both lists separately. When the leaderboard flag is
 * on, a weekly leaderboard is added below; it pushes this week's data, waits briefly, fetches the
 * board and keeps the player's name in the store.
 */
package se.beldatix.maja

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** Fliken Träning – sidan "Min träning". */
@Composable
fun Traning(store: Store) {
    // Read once and kept while the composable stays in composition, so sessions saved later only
    // appear after the page is rebuilt.
    val mult = remember { store.sessions() }
    val glos = remember { store.glosSessions() }
    val today = LocalDate.now()
    val svLocale = Locale("sv")

    // Antal frågor per dag, räknat från sparade omgångar.
    val perDay: HashMap<LocalDate, Int> = hashMapOf()
    // Any session adds its date as a key even when its total is zero, so such a day still counts
    // as trained for the streak and the week count.
    mult.forEach { perDay.merge(it.date, it.total, Int::plus) }
    glos.forEach { perDay.merge(it.date, it.total, Int::plus) }
    val daysTrained = perDay.keys

    // On a Monday this is today; on a Sunday it goes back six days. Only dates from this Monday
    // onward count toward the week figures.
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val starsWeek = mult.filter { it.date >= weekStart }.sumOf { it.stars } +
            glos.filter { it.date >= weekStart }.sumOf { it.stars }
    val daysWeek = daysTrained.count { it >= weekStart }
    val totalStars = mult.sumOf { it.stars } + glos.sumOf { it.stars }

    // Streak: räkna från idag om idag är tränad, annars från igår.
    var streak = 0
    // Starting from yesterday when today has no session keeps an unbroken run alive until the day
    // ends. Example: yesterday and the day before trained, today not, gives 2.
    var d = if (today in daysTrained) today else today.minusDays(1)
    while (d in daysTrained) {
        streak++
        d = d.minusDays(1)
    }

    val totalQ = mult.sumOf { it.total } + glos.sumOf { it.total }
    val totalCorrect = mult.sumOf { it.correct } + glos.sumOf { it.correct }
    // Integer division rounds down, e.g. 7 correct of 9 gives 700 / 9 = 77. The zero check avoids
    // dividing by zero before any session exists.
    val accuracy = if (totalQ > 0) (100 * totalCorrect / totalQ) else 0

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Min träning", fontSize = 28.sp, fontWeight = FontWeight.Bold)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Uses the singular label only for exactly one day.
            BigNumber("🔥", streak.toString(), if (streak == 1) "dag i rad" else "dagar i rad", Modifier.weight(1f))
            BigNumber("⭐", starsWeek.toString(), "stjärnor denna vecka", Modifier.weight(1f))
        }

        // Stapeldiagram över de senaste 14 dagarna.
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text("Senaste 14 dagarna", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Antal frågor du svarat på varje dag", fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Oldest first: index 0 is 13 days ago and the last entry is today, so bars read
                // left to right in time.
                val days = (13 downTo 0).map { today.minusDays(it.toLong()) }
                // Clamped to at least 1 so the bar height division below never divides by zero
                // when no day in the window has answers.
                val maxTotal = maxOf(days.maxOfOrNull { perDay[it] ?: 0 } ?: 0, 1)
                // 130 dp leaves room for the count label above a full 100 dp bar.
                Row(
                    Modifier.fillMaxWidth().height(130.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    days.forEach { day ->
                        val n = perDay[day] ?: 0
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Antalet visas ovanför stapeln bara för dagar med svar.
                            if (n > 0) Text(n.toString(), fontSize = 9.sp)
                            // Height scales to the busiest day, e.g. 5 of a maximum of 20 gives 25
                            // dp. Days with answers get at least 4 dp so they stay visible, and
                            // empty days get a 2 dp baseline.
                            val h = (100.dp * n / maxTotal).coerceAtLeast(if (n > 0) 4.dp else 2.dp)
                            // Empty days are greyed out first, so today only gets the highlight
                            // colour when it has answers.
                            val color = when {
                                n == 0 -> MaterialTheme.colorScheme.outlineVariant
                                day == today -> MaterialTheme.colorScheme.tertiary
                                else -> MaterialTheme.colorScheme.primary
                            }
                            Box(
                                Modifier.fillMaxWidth().height(h)
                                    .background(color, RoundedCornerShape(4.dp))
                            )
                        }
                    }
                }
                // Uses the same weight and spacing as the bar row so each narrow, upper-cased
                // Swedish weekday letter sits under its bar.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    days.forEach { day ->
                        Text(
                            day.dayOfWeek.getDisplayName(TextStyle.NARROW, svLocale).uppercase(),
                            Modifier.weight(1f),
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Hela tiden", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Tränat $daysWeek av 7 dagar den här veckan")
                // Rounds from both lists are added together, while the question count is the
                // combined total from both.
                Text("${mult.size + glos.size} omgångar ($totalQ frågor)")
                Text("✖️ Multiplikation: ${mult.size} omgångar")
                Text("📖 Glosor: ${glos.size} omgångar")
                Text("Rätt på $accuracy % av frågorna")
                Text("⭐ $totalStars stjärnor totalt")
            }
        }

        // The leaderboard is composed, and its network effect started, only when the flag function
        // returns true.
        if (leaderboardEnabled()) Topplista(store)

        // Peppande text.
        val trainedToday = today in daysTrained
        // Order matters: the no-questions case wins first, and a streak of three or more today is
        // checked before the plain trained-today message. Streak above zero without today's
        // training means yesterday started an unbroken run.
        val encouragement = when {
            totalQ == 0 -> "Kör din första omgång så börjar statistiken fyllas på!"
            trainedToday && streak >= 3 -> "Snyggt! $streak dagar i rad – fortsätt så! 💪"
            trainedToday -> "Bra jobbat idag! 🎉"
            streak > 0 -> "Träna idag också så håller du streaken vid liv! 🔥"
            else -> "Dags att komma igång igen – en omgång räcker!"
        }
        Text(
            encouragement,
            Modifier.fillMaxWidth(),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Card showing an icon, a large value and a label. The caller passes a weight modifier so two
 * cards share a row equally.
 */
@Composable
private fun BigNumber(icon: String, value: String, label: String, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        Column(
            Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(icon, fontSize = 28.sp)
            Text(value, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            Text(label, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Enkel veckotopplista med flest stjärnor och flest tränade dagar.
 */
@Composable
private fun Topplista(store: Store) {
    // Held in state so a saved name re-keys the effect below, which pushes and refetches under the
    // new name.
    var name by remember { mutableStateOf(store.playerName()) }
    var board by remember { mutableStateOf<List<Entry>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refresh by remember { mutableStateOf(0) }
    // A player without a name is asked for one as soon as the card appears.
    var askName by remember { mutableStateOf(name.isBlank()) }
    val myId = remember { store.playerId() }

    // Restarts, cancelling any earlier run, whenever the name changes or the refresh counter is
    // bumped. The old board stays visible while reloading, because the loading text is shown only
    // while no list exists.
    LaunchedEffect(name, refresh) {
        loading = true
        // Med namn pushas veckan först och listan hämtas efter en kort paus.
        if (name.isNotBlank()) pushWeek(store)
        // With a name, waits 1.2 seconds after pushing before fetching; without a name, fetches at
        // once.
        delay(if (name.isNotBlank()) 1200 else 0)
        fetchBoard { board = it; loading = false }
    }

    if (askName) {
        // Remembered inside the dialog branch, so the draft starts again from the current name
        // each time the dialog opens.
        var draft by remember { mutableStateOf(name) }
        // Dismissing is ignored while the name is blank, so a first-time player must confirm a
        // name.
        AlertDialog(
            onDismissRequest = { if (name.isNotBlank()) askName = false },
            confirmButton = {
                TextButton(onClick = {
                    if (draft.isNotBlank()) {
                        store.setPlayerName(draft)
                        // Reread from the store rather than taking the draft, so the name shown
                        // and keyed on is whatever the store kept.
                        name = store.playerName()
                        askName = false
                    }
                }) { Text("Klar") }
            },
            title = { Text("Vad ska du heta på topplistan?") },
            text = {
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it.take(12) },
                    label = { Text("Namn (max 12 tecken)") }, singleLine = true
                )
            }
        )
    }

    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Shows the number after "-W" in the week key, e.g. a key ending in "-W07" is shown as
            // 7.
            Text(
                "🏆 Topplista – vecka ${weekKey().substringAfter("-W").toInt()}",
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold
            )
            val list = board
            when {
                loading && list == null -> Text("Hämtar…")
                // A null list after loading is shown as a fetch failure, and an empty list as a
                // week with no entries.
                list == null -> Text("Kunde inte hämta listan. Kolla att du har internet och försök igen.")
                list.isEmpty() -> Text("Ingen har tränat än den här veckan. Bli först!")
                else -> {
                    Text("⭐ Flest stjärnor", fontWeight = FontWeight.Medium)
                    // Top ten by stars. Ties keep the fetched order because sorting is stable.
                    list.sortedByDescending { it.stars }.take(10).forEachIndexed { i, e ->
                        BoardRow(e, i, myId) { "${it.stars} ⭐" }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("📅 Flest dagar tränade", fontWeight = FontWeight.Medium)
                    // Days trained is ranked first, with stars breaking ties between players who
                    // trained the same number of days.
                    list.sortedWith(compareByDescending<Entry> { it.days }.thenByDescending { it.stars })
                        .take(10).forEachIndexed { i, e ->
                            BoardRow(e, i, myId) { "${it.days} av 7" }
                        }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Increments the counter only to re-trigger the effect keyed on it.
                OutlinedButton(onClick = { refresh++ }) { Text("🔄 Uppdatera") }
                OutlinedButton(onClick = { askName = true }) { Text("✏️ Namn") }
            }
        }
    }
}

/**
 * One ranking row. The caller supplies the right-hand text, so the same row works for both lists.
 */
@Composable
private fun BoardRow(e: Entry, index: Int, myId: String, value: (Entry) -> String) {
    // Indexes 0–2 get medals; later ones show their 1-based rank, e.g. index 3 shows "4.".
    val medal = when (index) { 0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> "${index + 1}." }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The player's own entry is found by id, not name, and is marked bold with "(du)".
        Text(
            "$medal ${e.name}${if (e.id == myId) " (du)" else ""}",
            fontWeight = if (e.id == myId) FontWeight.Bold else FontWeight.Normal
        )
        Text(value(e))
    }
}
