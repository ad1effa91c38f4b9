package se.beldatix.maja

import java.io.File
import org.junit.rules.ExternalResource
import stubs.Stub

/** Startar stand-ins i stubs/ före appen och stoppar dem efteråt; www är mappen som uppdateringsservern delar ut. */
class StubRule(private val www: String = "target/none") : ExternalResource() {
    override fun before() = Stub.start(File(www))
    override fun after() = Stub.stop()
}
