/*
 * Runs burns through the Burning helper to check the Windows answer file, and checks WimSplitter's
 * part sizes on an endless stream of zeros.
 */
package burn

import filesystem.FileSystemType
import java.io.InputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Burning
import wim.WimSplitter

@RunWith(RobolectricTestRunner::class)
class BurnIsoTest {
    @After
    fun close() = Burning.close()

    @Test
    fun answerFileHoldsJustTheChosenOptions() {
        Burning.open()
        // The name must appear escaped as &amp; so the answer file still parses as XML.
        val tpmAndAccount = listOf("LabConfig /v BypassTPMCheck", "BypassSecureBootCheck", "BypassRAMCheck", "<Name>Tom &amp; Co</Name>")
        val theOthers = listOf("BypassNRO", "<UserLocale>${Locale.getDefault().toLanguageTag()}</UserLocale>", "<ProtectYourPC>3</ProtectYourPC>", "PreventDeviceEncryption")
        // The two images choose disjoint option groups, and filter keeps list order, so each run's
        // answer file must hold exactly its own group's markers and none of the other's.
        for ((image, expected) in listOf(
            Burning.pick("win.iso").apply { setBypassTpm(true); setLocalAccount(true); setUsername("Tom & Co") } to tpmAndAccount,
            Burning.pick("win.iso").apply { setBypassOnlineAccount(true); setRegionalOptions(true); setPrivacy(true); setDisableBitlocker(true) } to theOthers,
        )) {
            Burning.start(false, FileSystemType.FAT32, image, coins = 2)
            val xml = String(Burning.files()["/autounattend.xml"]!!)
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream())
            assertEquals(expected, (tpmAndAccount + theOthers).filter { xml.contains(it) })
        }
    }

    @Test
    fun splitCutsInstallWimIntoPartsUnder4GiB() {
        val zeros = object : InputStream() {
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int) = len
        }
        val buffer = ByteArray(1 shl 20)
        val parts = mutableMapOf<String, Long>()
        // 9 GiB is 9216 MiB. That makes two 4000 MiB parts, each under the 4 GiB FAT32 file limit,
        // and 1216 MiB left for the third. Each part is read to its end and must match the size
        // reported with it.
        WimSplitter.split(zeros, 9L shl 30) { name, part, size ->
            parts[name] = generateSequence { part.read(buffer).takeIf { it >= 0 } }.sumOf { it.toLong() }
            assertEquals(size, parts[name])
        }
        assertEquals(mapOf("install.swm" to (4000L shl 20), "install2.swm" to (4000L shl 20), "install3.swm" to (1216L shl 20)), parts)
    }
}
