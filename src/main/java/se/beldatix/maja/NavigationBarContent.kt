/*
 * Draws three bottom-bar items bound to one shared MutableIntState. Each item shows as selected
 * when the state equals its own index (0, 1 or 2), and a click writes that index. Any code reading
 * the same state then recomposes with the new tab.
 */
package se.beldatix.maja

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// Content of the app's bottom navigation bar: one item per tab, selecting sets the tab index.
@Composable
internal fun RowScope.NavigationBarContent(tab: MutableIntState) {
    // The indexes are fixed literals, so a new item needs the next unused index.
    NavigationBarItem(
        selected = tab.intValue == 0,
        onClick = {
            tab.intValue = 0
        },
        icon = { Text("×") },
        label = { Text("Gånger") }
    )
    NavigationBarItem(
        selected = tab.intValue == 1,
        onClick = {
            tab.intValue = 1
        },
        icon = { Text("Aa") },
        label = { Text("Glosor") }
    )
    NavigationBarItem(
        selected = tab.intValue == 2,
        onClick = {
            tab.intValue = 2
        },
        icon = { Text("★") },
        label = { Text("Stjärnor") }
    )
}
