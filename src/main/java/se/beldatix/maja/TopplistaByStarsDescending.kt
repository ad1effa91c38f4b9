/*
 * Orders Entry items by stars, highest first; other types fail the cast.
 */
package se.beldatix.maja

import kotlin.comparisons.compareValues

internal class TopplistaByStarsDescending<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((b as Entry).stars, (a as Entry).stars)
}
