/*
 * A function object taking two Ints and returning their sum.
 */
package se.beldatix.maja

internal object TraningPlusFirst : (Int, Int) -> Int
{
	override fun invoke(p1: Int, p2: Int): Int
	{
		return p1 + p2
	}
}
