package se.beldatix.maja

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.Stub

/** Startar stand-ins i stubs/ före appen och stoppar dem efteråt; www är mappen som uppdateringsservern delar ut. */
class StubRule(private val www: String = "target/none") : ExternalResource() {
    override fun before() = Stub.start(File(www))
    override fun after() = Stub.stop()
}

/** Väntar (högst 10 s) på det som appen gör i egna trådar och lägger på huvudtråden. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    error("Väntade förgäves")
}

/** Texterna på skärmen som innehåller part, i skärmens ordning. */
fun ComposeTestRule.texts(part: String) = onAllNodesWithText(part, substring = true).fetchSemanticsNodes()
    .map { n -> n.config[SemanticsProperties.Text].joinToString { it.text } }

/** Tidpunkten (millisekunder) för klockslaget hour den dagen. */
fun millisAt(day: LocalDate, hour: Int = 12) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
