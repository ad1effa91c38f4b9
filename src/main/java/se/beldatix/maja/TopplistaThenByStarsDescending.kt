/*
 * Wraps a comparator and breaks its ties by Entry stars, highest first; whenever the wrapped
 * comparator finds a difference, its result wins.
 */
package se.beldatix.maja

import kotlin.comparisons.compareValues

internal class TopplistaThenByStarsDescending<T>(private val previous: Comparator<T>) : Comparator<T>
{
	override fun compare(a: T, b: T): Int
	{
		val previousCompare = previous.compare(a, b)
		return if (previousCompare != 0) previousCompare else compareValues((b as Entry).stars, (a as Entry).stars)
	}
}
