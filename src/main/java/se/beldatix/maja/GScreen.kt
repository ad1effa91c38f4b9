/*
 * Lists a closed set of screens, so a when over GScreen must cover every case. The quiz and result
 * screens carry their own data.
 */
package se.beldatix.maja

sealed interface GScreen {
    data object Home : GScreen
    data object Cousins : GScreen
    data object Stats : GScreen
    data object Saved : GScreen
    data class Quiz(val direction: Int, val memory: Boolean) : GScreen
    data class CousinQuiz(val words: List<Word>, val direction: Int, val from: String) : GScreen
    data class Result(val session: GlosSession, val wrong: List<Word>) : GScreen
}
