/*
 * Robolectric tests of the in-app update flow. The rules run in order: the stubs rule first, then
 * the installed package's lastUpdateTime is set, and only then does the activity launch. Each test
 * sets the installed signatures, waits for the "Ny version" notice and taps "Uppdatera". With a
 * matching key, and once unknown-source installs are allowed, the app starts a VIEW intent for the
 * cached APK. With any other key, an error text appears and no cached file is left.
 */
package se.beldatix.maja

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Låter ramverket läsa APK:ns v2-signatur med Os.pread, som Robolectric klarar. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor?) = true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowIncrementalManager::class])
class UpdateTest {
    @get:Rule(order = 0) val stubs = StubRule("target/www")
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val apk = File("target/www/app-debug.apk")
    /**
     * This is a getter, so each use fetches the package manager's live entry, and writes to it
     * change what the app reads.
     */
    private val installed get() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)

    /** Enhetens läge: appen installerades en timme innan APK:n på servern gjordes. */
    @get:Rule(order = 1) val device = object : ExternalResource() {
        override fun before() { installed.lastUpdateTime = apk.lastModified() - 3_600_000 }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Suppress("DEPRECATION")
    private fun installedSignedWith(sig: Array<Signature>) {
        installed.signatures = sig
        rule.waitUntil(10_000) { rule.texts("Ny version").isNotEmpty() }
    }

    @Suppress("DEPRECATION")
    @Test fun downloadsCheckedApkAndHandsItToInstaller() {
        // The installed app gets the APK's own signatures, so the downloaded file's key matches.
        installedSignedWith(app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)!!.signatures!!)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        rule.onNodeWithText("Uppdatera").performClick()
        rule.onNodeWithText("Tillåt först", substring = true).assertExists()
        // While permission is missing, nothing is installed; the settings screen for unknown
        // sources is started instead.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Uppdatera").performClick()
        var view: Intent? = null
        // This polls for up to 10,000 ms because the intent only comes after the download, and
        // each read consumes one started activity.
        rule.waitUntil(10_000) { view = shadowOf(app).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("content://${app.packageName}.fileprovider/updates/update.apk", view!!.data.toString())
    }

    @Test fun apkWithOtherKeyIsDeleted() {
        // The signature is built from arbitrary bytes, so it differs from the APK's key.
        installedSignedWith(arrayOf(Signature("0102030405")))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Uppdatera").performClick()
        rule.waitUntil(10_000) { rule.texts("Kunde inte hämta uppdateringen").isNotEmpty() }
        // The rejected download must not remain under the cache's updates folder.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
    }
}
