/*
 * Creates one Store for the activity and shares it with every tab. It sets up a Material scaffold
 * with a bottom bar and shows the tab whose index is held in tab: 0 is Ganger, 1 is Glosor and 2
 * is Traning. UpdatePrompt is composed after the scaffold, so it is drawn above it.
 */
package se.beldatix.maja

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Appens start: tre flikar i bottenraden, och frågan om uppdatering ovanpå. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = Store(this)
        setContent {
            MaterialTheme {
                // The state object itself, not its value, goes to NavigationBarContent, so the bar
                // can change the selected tab.
                val tab = remember { mutableIntStateOf(0) }
                Scaffold(bottomBar = { NavigationBar { NavigationBarContent(tab) } }) { padding ->
                    Box(Modifier.padding(padding)) {
                        when (tab.intValue) {
                            0 -> Ganger(store)
                            1 -> Glosor(store)
                            2 -> Traning(store)
                        }
                    }
                }
                UpdatePrompt()
            }
        }
    }
}
