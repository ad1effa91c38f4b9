/*
 * Holds one word pair with its right and wrong counts and an archived flag.
 */
package se.beldatix.maja

data class Word(
    val id: Long,
    val sv: String,
    val foreign: String,
    val right: Int = 0,
    val wrong: Int = 0,
    val archived: Boolean = false
)
