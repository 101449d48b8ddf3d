/*
 * Opens sample images through IsoImage and checks what it reports: label, size, file system,
 * partition scheme and boot flags. It also checks the entries and file bytes of the IsoArchive
 * that open returns. For an image without a readable file system open returns null, while the
 * IsoImage still describes the content. The last test checks that the IsoFile stays readable and
 * seekable after the image is closed.
 */
package iso

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The images in src/test/resources/images; the README tells how each was made. */
@RunWith(RobolectricTestRunner::class)
class IsoImageTest {
    /**
     * A getter, so each use fetches the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The path is relative to the working directory, so the tests must run from the module root.
     */
    private fun file(name: String) = IsoFile(context, Uri.fromFile(File("src/test/resources/images/$name")))

    /**
     * Pairs the image with what open returns, so tests can destructure both. The archive is null
     * when open finds no file system.
     */
    private fun open(name: String): Pair<IsoImage, IsoArchive?> = IsoImage().let { it to it.open(context, file(name)) }

    @Test
    fun linuxHybridIso() {
        val (image, archive) = open("linux.iso")
        assertEquals("LINUX_LIVE", image.label())
        // 76 sectors of 2048 bytes, read exactly rather than estimated.
        assertEquals(76 * 2048L, image.size())
        assertFalse(image.isSizeEstimated())
        assertEquals("ISO9660", image.getFileSystemName())
        assertEquals("ISO", archive!!.getArchive().archiveFormat)
        assertEquals("MBR", image.getPartitionScheme())
        assertTrue(image.isBootable() && image.usesLegacyBoot && image.isUefiBootable() && image.hasEfiPartition())
        // The linux image is hybrid with MBR boot code and uses both Syslinux and GRUB. bootType
        // stays 0 and no extras are listed.
        assertTrue(image.isHybrid() && image.hasMbrBoot() && image.usesSyslinux && image.usesGrub)
        assertEquals(0, image.bootType)
        assertEquals(emptyList<String>(), image.extras)
        assertFalse(image.isWindows() || image.hasLargeFiles() || image.isRawImage() || image.isIsoMode())
        assertFalse(image.hasUdfFileSystem() || image.hasFatFileSystem())
        assertNull(image.getWindowsVersion())
    }

    @Test
    fun windowsIso() {
        val (image, archive) = open("win.iso")
        assertEquals("WIN11_TEST", image.label())
        // The Windows image reads as UDF, so the archive format is UDF and no partition scheme is
        // reported.
        assertEquals(11, image.getWindowsVersion())
        assertTrue(image.isWindows() && image.hasUdfFileSystem() && image.usesLegacyBoot && image.isUefiBootable())
        assertEquals("UDF", archive!!.getArchive().archiveFormat)
        assertNull(image.getPartitionScheme())
        assertFalse(image.isHybrid() || image.usesSyslinux || image.usesGrub || image.isRawImage() || image.hasLargeFiles())
    }

    @Test
    fun plainIsoHasIso9660Names() {
        val (image, archive) = open("plain.iso")
        assertEquals("DATA_DISC", image.label())
        assertFalse(image.isBootable() || image.isUefiBootable() || image.isWindows() || image.isHybrid())
        // Entries keep their upper-case ISO 9660 names in this order. findEntry matches regardless
        // of case, as the lower-case lookup shows.
        assertEquals(listOf("/DOCS", "/DOCS/NOTES.TXT", "/NOEXT", "/README.TXT"), archive!!.getEntries().map { it.path })
        assertEquals(6L, archive.findEntry("/docs/notes.txt")!!.getSize())
        assertTrue(archive.findEntry("/DOCS")!!.isDirectory())
        // The total is the three files' lengths, 17 + 13 + 6 bytes; the folder adds nothing.
        assertEquals(17L + 13 + 6, image.getTotalSize())
    }

    @Test
    fun jolietNamesAndFileBytes() {
        val archive = open("linux.iso").second!!
        // An upper-case query finds the Joliet entry, whose path keeps its mixed case.
        val entry = archive.findEntry("/READ ME FIRST - live system notes.TXT")!!
        assertEquals("/Read Me First - Live System Notes.txt", entry.path)
        assertEquals("Hello from a Joliet file.\n", archive.openStream(entry).readBytes().decodeToString())
        assertNotNull(archive.findEntry("/efi/boot/bootx64.efi"))
    }

    @Test
    fun multiExtentAndLargeFiles() {
        val (image, archive) = open("multi.iso")
        val a = archive!!.findEntry("/A.BIN")!!
        // A.BIN spans two extents, 2048 bytes of "a" then 1000 of "b", and reading joins them in
        // order.
        assertEquals(3048L, a.getSize())
        assertEquals("a".repeat(2048) + "b".repeat(1000), archive.openStream(a).readBytes().decodeToString())
        // C.BIN is 2^32 bytes, one more than 32 bits can count, which sets hasLargeFiles. The
        // archive lists only two entries.
        assertEquals(1L shl 32, archive.findEntry("/C.BIN")!!.getSize())
        assertEquals(2, archive.getEntries().size)
        assertTrue(image.hasLargeFiles())
    }

    @Test
    fun rawImageAndNoImage() {
        val (raw, none) = open("raw.img")
        assertNull(none)
        // raw.img gives a null archive yet is flagged raw, ISO mode, FAT, MBR and bootable. Its
        // 66048-byte size is estimated and its label is empty.
        assertTrue(raw.isRawImage() && raw.isIsoMode() && raw.hasFatFileSystem() && raw.isBootable() && raw.hasMbrBoot())
        assertEquals("MBR", raw.getPartitionScheme())
        assertEquals("FAT", raw.getFileSystemName())
        assertTrue(raw.isSizeEstimated() && raw.size() == 66048L && raw.label() == "")

        val (text, archive) = open("notimage.txt")
        assertNull(archive)
        // A text file gets no flags, no file-system name and no scheme, but size still reports
        // 700.
        assertFalse(text.isRawImage() || text.isBootable() || text.hasIsoFileSystem() || text.hasUdfFileSystem() || text.hasFatFileSystem())
        assertNull(text.getFileSystemName() ?: text.getPartitionScheme())
        assertEquals(700L, text.size())
    }

    /**
     * Closing the IsoImage must leave both the archive and the IsoFile usable.
     */
    @Test
    fun isoFileStaysOpenAfterImageClose() {
        val file = file("plain.iso")
        val image = IsoImage()
        val archive = image.open(context, file)!!
        image.close()
        assertTrue(archive.getEntries().isNotEmpty())
        assertEquals("plain.iso", file.name())
        assertEquals(57344L, file.length())
        val buf = ByteArray(5)
        // 32769 is 16 × 2048 + 1, byte 1 of sector 16, where the first volume descriptor's CD001
        // identifier sits.
        file.seek(32769)
        assertEquals(5, file.read(buf))
        assertEquals("CD001", String(buf))
        // A read at the end of the file returns -1.
        file.seek(file.length())
        assertEquals(-1, file.read(buf))
    }
}
