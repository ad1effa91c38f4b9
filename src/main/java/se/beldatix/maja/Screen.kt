/*
 * Lists a closed set of screens: Quiz carries its table number and Result its Session.
 */
package se.beldatix.maja

sealed interface Screen {
    data object Home : Screen
    data object Stats : Screen
    data class Quiz(val table: Int) : Screen
    data class Result(val session: Session) : Screen
}
