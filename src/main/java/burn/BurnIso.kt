package burn

import android.content.Context
import android.text.TextUtils
import filesystem.FileSystem
import iso.IsoImage
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import model.ProgressCallback
import wim.WimSplitter

object BurnIso {
    /** Set by the worker's onStopped, seen between files; ImageWriter clears it for each burn. */
    @Volatile
    var stopRequested = false

    /**
     * Writes every folder and file of source through fs, then the Windows answer file for the
     * options chosen in config, and closes fs. A stop (seen between files, or fs cancelled during a
     * write) ends it and counts as done: progress.stopped is set and true returned.
     */
    fun burn(context: Context, source: BurnSource, fs: FileSystem, config: IsoImage, uefi: Boolean, progress: ProgressCallback): Boolean {
        val entries = source.entries()
        val total = entries.sumOf { it.size }.coerceAtLeast(1L)
        var done = 0L
        val write = { path: String, input: InputStream, size: Long ->
            fs.writeFile(path, input, size) { written -> progress.onProgress(((done + written) * 100 / total).toInt(), path) }
            done += size
        }
        try {
            for (entry in entries) {
                if (stopRequested) throw CancellationException()
                if (entry.isDirectory) {
                    fs.createDirectory(entry.path)
                } else if (source.split && entry.path.equals("/sources/install.wim", ignoreCase = true)) {
                    // FAT32 holds no file of 4 GiB: the parts go beside it as install.swm, install2.swm...
                    entry.open().use { input ->
                        WimSplitter.split(input, entry.size) { name, part, size -> write(entry.path.substringBeforeLast('/') + "/" + name, part, size) }
                    }
                } else {
                    entry.open().use { write(entry.path, it, entry.size) }
                }
            }
            answerFile(config)?.toByteArray()?.let { fs.writeFile("/autounattend.xml", it.inputStream(), it.size.toLong()) {} }
        } catch (e: CancellationException) {
            progress.stopped.element = true
        } finally {
            fs.close()
        }
        return true
    }

    /**
     * Windows Setup's answer file holding just the options chosen in config, or null when the image
     * is not Windows or none is chosen.
     */
    private fun answerFile(config: IsoImage): String? {
        if (!config.isWindows()) return null
        // Setup's own checks of TPM 2.0, Secure Boot and RAM are skipped through its LabConfig keys
        val labConfig = if (!config.getBypassTpm()) emptyList() else {
            listOf("BypassTPMCheck", "BypassSecureBootCheck", "BypassRAMCheck").map { "reg add HKLM\\SYSTEM\\Setup\\LabConfig /v $it /t REG_DWORD /d 1 /f" }
        }
        val specialize = listOfNotNull(
            "reg add HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\OOBE /v BypassNRO /t REG_DWORD /d 1 /f".takeIf { config.getBypassOnlineAccount() },
            "reg add HKLM\\SYSTEM\\CurrentControlSet\\Control\\BitLocker /v PreventDeviceEncryption /t REG_DWORD /d 1 /f".takeIf { config.getDisableBitlocker() },
        )
        val locale = Locale.getDefault().toLanguageTag()
        val international = if (!config.getRegionalOptions()) "" else {
            "<InputLocale>$locale</InputLocale><SystemLocale>$locale</SystemLocale><UserLocale>$locale</UserLocale>"
        }
        val privacy = if (!config.getPrivacy()) "" else {
            "<OOBE><ProtectYourPC>3</ProtectYourPC><HideOnlineAccountScreens>true</HideOnlineAccountScreens></OOBE>"
        }
        // The account has no password; its owner sets one after the first sign-in
        val account = if (!config.getLocalAccount()) "" else {
            "<UserAccounts><LocalAccounts><LocalAccount wcm:action=\"add\"><Name>${TextUtils.htmlEncode(config.getUsername() ?: "")}</Name>" +
                "<Group>Administrators</Group><Password><Value></Value><PlainText>true</PlainText></Password></LocalAccount></LocalAccounts></UserAccounts>"
        }
        val settings = settings("windowsPE", component("Microsoft-Windows-Setup", commands(labConfig))) +
            settings("specialize", component("Microsoft-Windows-Deployment", commands(specialize))) +
            settings("oobeSystem", component("Microsoft-Windows-International-Core", international) + component("Microsoft-Windows-Shell-Setup", privacy + account))
        if (settings.isEmpty()) return null
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<unattend xmlns=\"urn:schemas-microsoft-com:unattend\" xmlns:wcm=\"http://schemas.microsoft.com/WMIConfig/2002/State\">\n" +
            settings + "</unattend>\n"
    }

    private fun settings(pass: String, components: String) =
        if (components.isEmpty()) "" else "  <settings pass=\"$pass\">\n$components  </settings>\n"

    private fun component(name: String, body: String) = if (body.isEmpty()) "" else {
        "    <component name=\"$name\" processorArchitecture=\"amd64\" publicKeyToken=\"31bf3856ad364e35\" language=\"neutral\" versionScope=\"nonSxS\">\n" +
            "      $body\n    </component>\n"
    }

    private fun commands(paths: List<String>) = if (paths.isEmpty()) "" else {
        paths.mapIndexed { i, path ->
            "<RunSynchronousCommand wcm:action=\"add\"><Order>${i + 1}</Order><Path>$path</Path></RunSynchronousCommand>"
        }.joinToString("", "<RunSynchronous>", "</RunSynchronous>")
    }
}
