/*
 * Launches the app under Robolectric with native graphics, so views really draw pixels. It opens
 * each of the three tabs in turn and writes what the window shows to one PNG per tab. The rule
 * serves target/www as the update server's folder.
 */
package se.beldatix.maja

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Startar appen i Robolectric med stand-ins igång, väljer varje flik och sparar skärmen i target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule(order = 0) val stubs = StubRule("target/www")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        File("target/screens").mkdirs()
        listOf("Gånger", "Glosor", "Stjärnor").forEach { tab ->
            rule.onNodeWithText(tab).performClick()
            // The sleep gives work on other threads time to post back. waitForIdle then settles
            // the UI, so the capture shows loaded content.
            Thread.sleep(2000)
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            // The bitmap has the decor view's size, so drawing that view into a Canvas over it
            // captures the whole window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screens/$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Sparade target/screens/$tab.png")
        }
    }
}
