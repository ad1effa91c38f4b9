/*
 * Offers an in-app update from a fixed server APK, shown as a Compose dialog. On first
 * composition, a background HEAD request compares the server file's modification time with the
 * app's last install time and reveals the dialog only when the server copy is newer. Confirming
 * first ensures the app may install packages, then downloads the APK off the main thread and
 * checks its package name and signing certificates. Only after that check passes is the file
 * handed to the system installer through a content URI.
 */
package se.beldatix.maja

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Used by both the HEAD freshness check and the download, so both always refer to the same file.
 */
private const val UPDATE_URL = "http://laxappen.example/app-debug.apk"

/** Serverns ändringstid för APK:n, eller 0 vid fel. */
private fun remoteModified(): Long = runCatching {
    val c = URL(UPDATE_URL).openConnection() as HttpURLConnection
    c.requestMethod = "HEAD"
    c.connectTimeout = 5000
    c.readTimeout = 5000
    // HttpURLConnection reports 0 when the Last-Modified header is absent, so a missing header and
    // any exception both give 0, which the caller treats as no update.
    val t = c.lastModified
    c.disconnect()
    t
}.getOrDefault(0L)

private fun installedAt(context: Context): Long = runCatching {
    // Milliseconds since the epoch, the same unit as the Last-Modified value it is compared with.
    context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
}.getOrDefault(Long.MAX_VALUE)

/** Sant om APK:n gäller samma paket och är signerad med samma certifikat som den installerade appen. */
@Suppress("DEPRECATION")
private fun matchesInstalledApp(context: Context, file: File): Boolean = runCatching {
    val pm = context.packageManager
    // GET_SIGNATURES is deprecated, hence the suppression above.
    val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
    val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
    val archiveSigs = archive?.signatures
    val installedSigs = installed.signatures
    // contentEquals compares the arrays element by element, so count and order must match as well.
    // Any exception yields false.
    archive != null && archive.packageName == context.packageName &&
        !archiveSigs.isNullOrEmpty() && !installedSigs.isNullOrEmpty() &&
        archiveSigs contentEquals installedSigs
}.getOrDefault(false)

/** Laddar ner APK:n till appens cache och returnerar filen, eller null vid fel. */
private fun downloadApk(context: Context): File? = runCatching {
    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
    // A fixed name means each download overwrites the previous one, so at most one update file
    // sits in the cache.
    val file = File(dir, "update.apk")
    val c = URL(UPDATE_URL).openConnection() as HttpURLConnection
    c.connectTimeout = 10000
    c.readTimeout = 30000
    c.inputStream.use { input -> file.outputStream().use { out -> input.copyTo(out) } }
    c.disconnect()
    // Verification runs only after the whole file is written. On a mismatch the file is deleted
    // and error() throws, which runCatching turns into null.
    if (!matchesInstalledApp(context, file)) {
        file.delete()
        error("APK:n matchar inte den installerade appen")
    }
    file
}.getOrNull()

/**
 * Frågan om uppdatering: visas om APK:n på servern är klart nyare än den installerade appen.
 * Svarar man Ja laddas APK:n ned och Androids installationsfråga öppnas.
 */
@Composable
fun UpdatePrompt() {
    if (UPDATE_URL.isBlank()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // show gates the whole dialog, busy locks both buttons and dismissal during a download, and a
    // non-null error replaces the dialog text.
    var show by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the check runs once each time the prompt enters composition.
    LaunchedEffect(Unit) {
        val remote = withContext(Dispatchers.IO) { remoteModified() }
        // Erbjud bara om APK:n på servern är klart nyare än den installerade appen.
        if (remote > 0 && remote > installedAt(context) + 2 * 60 * 1000) show = true
    }

    if (!show) return
    AlertDialog(
        onDismissRequest = { if (!busy) show = false },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    // Installation av nedladdade appar kräver en systeminställning.
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        // Returning after opening settings means the user has to tap again once
                        // permission is granted.
                        error = "Tillåt först att appen får installera appar (inställningen som öppnas), " +
                            "gå sedan tillbaka hit och tryck Uppdatera igen."
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        return@TextButton
                    }
                    busy = true
                    error = null
                    scope.launch {
                        val file = withContext(Dispatchers.IO) { downloadApk(context) }
                        // Runs back on the composition's dispatcher after the IO work, so state
                        // writes happen there.
                        busy = false
                        if (file == null) {
                            error = "Kunde inte hämta uppdateringen. Försök igen senare."
                        } else {
                            // The authority must match a FileProvider that exposes the cache
                            // updates folder, otherwise getUriForFile throws.
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            )
                        }
                    }
                },
            ) { Text("Uppdatera") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = { show = false }) { Text("Senare") }
        },
        title = { Text("Ny version") },
        text = {
            Text(error ?: if (busy) "Hämtar uppdateringen…" else "Vill du uppdatera Läxhjälpen nu? Glosor och statistik ligger kvar.")
        },
    )
}
