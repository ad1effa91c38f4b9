/*
 * Holds one plain record: an id, a name, a star count and a day count.
 */
package se.beldatix.maja

data class Entry(val id: String, val name: String, val stars: Int, val days: Int)
