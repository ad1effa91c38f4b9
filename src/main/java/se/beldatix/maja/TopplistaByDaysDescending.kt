/*
 * Orders Entry items by days, highest first; other types fail the cast.
 */
package se.beldatix.maja

import kotlin.comparisons.compareValues

internal class TopplistaByDaysDescending<T> : Comparator<T>
{
	override fun compare(a: T, b: T) = compareValues((b as Entry).days, (a as Entry).days)
}
