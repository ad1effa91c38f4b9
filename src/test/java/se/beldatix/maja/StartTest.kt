/*
 * Without the request recorders, checks that the bottom bar shows all three tabs, and that the
 * Stjärnor tab opens with its training section and weekly leaderboard heading.
 */
package se.beldatix.maja

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun barShowsTabsAndStarsTab() {
        rule.onNodeWithText("Gånger").assertExists()
        rule.onNodeWithText("Glosor").assertExists()
        rule.onNodeWithText("Stjärnor").performClick()
        rule.onNodeWithText("Min träning").assertExists()
        // weekKey() ends in a form such as -W07, so substringAfter and toInt give 7 without the
        // leading zero.
        rule.onNodeWithText("Topplista – vecka ${weekKey().substringAfter("-W").toInt()}", substring = true).assertExists()
    }
}
