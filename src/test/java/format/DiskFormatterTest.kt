/*
 * Formats in-memory devices with DiskFormatter and reads the result back through the
 * partition-table code, the app's FatFileSystem and a separate FAT library. Each test sizes its
 * MemoryDevice in multiples of 2048 blocks, formats it, then checks the partition entry, the
 * boot-sector signature and whether written data survives.
 */
package format

import blockdevice.MemoryDevice
import blockdevice.PartitionDevice
import bootsector.ExfatSignature
import bootsector.Fat16Signature
import bootsector.Fat32Signature
import bootsector.FatSignatures
import com.torbera.filesystems.fs.fat.FatBlockDevice
import com.torbera.filesystems.fs.fat.FatFileSystem
import filesystem.FileSystemType
import filesystem.OperationResult
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import partition.GptTable
import partition.GptType
import partition.MbrTable
import partition.MbrType
import partition.PartitionTable

@RunWith(RobolectricTestRunner::class)
class DiskFormatterTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Wraps the first partition the detected table reports as its own device, so offsets count
     * from the partition's first sector. It throws if no table is found.
     */
    private fun volume(d: MemoryDevice) =
        PartitionTable.detect(d)!!.partitions()[0].let { PartitionDevice(d, it.start(), it.blocks) }

    @Test
    fun fat32OnMbrTakesFilesThatFat32LibReadsBack() {
        val d = MemoryDevice(80 * 2048)
        assertTrue(DiskFormatter.format(app, d, "Ubuntu 22.04 stick", false, FileSystemType.FAT32, false))
        val entry = (PartitionTable.detect(d) as MbrTable).partitions.single()
        // The single entry is active (0x80, read as the signed byte -128), typed FAT32_LBA, starts
        // at block 2048 and covers every block after it.
        assertEquals(listOf<Any>((-128).toByte(), MbrType.FAT32_LBA, 2048L, d.blocks - 2048), listOf(entry.status, entry.type, entry.start(), entry.blocks))
        val pe = volume(d)
        // FAT32 keeps its type string at byte 82 of the boot sector. The FAT12/16 position at 54
        // must not match FatSignatures.fat.
        assertTrue(pe.matches(82L, Fat32Signature.signature, 0, 8))
        assertFalse(pe.matches(54L, FatSignatures.fat, 0, 8))

        val content = Random.nextBytes(300_000)
        val fs = FatFileSystem(pe, FileSystemType.FAT32)
        assertEquals(OperationResult.OK, fs.check().status)
        fs.createDirectory("/sources/boot")
        var progress = 0L
        // The last value the callback receives must equal the file's size.
        fs.writeFile("/sources/boot/Install.wim", content.inputStream(), content.size.toLong()) { progress = it }
        fs.close()
        assertEquals(content.size.toLong(), progress)

        // A second FAT library, opened read-only, must parse the formatter's layout and the
        // written file.
        val fat = de.waldheinz.fs.fat.FatFileSystem.read(FatBlockDevice(pe), true)
        // The label is upper-cased, its dot replaced by an underscore and cut to 11 characters:
        // "Ubuntu 22.04 stick" becomes "UBUNTU 22_0".
        assertEquals("UBUNTU 22_0", fat.volumeLabel)
        val file = fat.root.getEntry("sources").directory.getEntry("boot").directory.getEntry("Install.wim").file
        val back = ByteBuffer.allocate(content.size)
        file.read(0, back)
        assertArrayEquals(content, back.array())

        // After cancel, a further write throws CancellationException. A 100-block device holding
        // no file system makes check report ERROR instead of throwing.
        fs.cancel()
        assertTrue(runCatching { fs.writeFile("/b", ByteArray(10).inputStream(), 10) {} }.exceptionOrNull() is CancellationException)
        assertEquals(OperationResult.ERROR, FatFileSystem(MemoryDevice(100), FileSystemType.FAT16).check().status)
    }

    @Test
    fun fat16OnGptWithUefiPartitionAndClusterSize() {
        val d = MemoryDevice(40 * 2048)
        // This call asks for an empty label, GPT, FAT16, the extra UEFI partition and 4096-byte
        // clusters, as the checks below confirm.
        assertTrue(DiskFormatter.format(app, d, "", true, FileSystemType.FAT16, true, 4096))
        val (data, uefi) = (PartitionTable.detect(d) as GptTable).partitions
        assertEquals(GptType.MICROSOFT_BASIC_DATA_PARTITION, data.type)
        assertEquals(GptType.EFI_SYSTEM_PARTITION, uefi.type)
        // The UEFI partition starts right where the data partition ends and stays clear of the
        // last 34 blocks at the disk's end.
        assertEquals(data.start() + data.blocks, uefi.start())
        assertTrue(uefi.start() + uefi.blocks <= d.blocks - 34)
        val image = app.assets.open(DiskFormatter.UEFI_IMAGE).readBytes()
        // The UEFI partition holds the asset image byte for byte from its first sector.
        assertArrayEquals(image, d.bytes.copyOfRange(uefi.start().toInt() * 512, uefi.start().toInt() * 512 + image.size))
        val pe = volume(d)
        assertTrue(pe.matches(54L, Fat16Signature.signature, 0, 8))
        // Byte 13 of the boot sector of the data partition at block 2048 holds sectors per
        // cluster: 4096-byte clusters over 512-byte sectors give 8.
        assertEquals(8.toByte(), d.bytes[2048 * 512 + 13])
        assertEquals(OperationResult.OK, FatFileSystem(pe, FileSystemType.FAT16).check().status)
    }

    @Test
    fun exfatThroughItsStandIn() {
        val d = MemoryDevice(20 * 2048)
        assertTrue(DiskFormatter.format(app, d, "x", false, FileSystemType.EXFAT, false))
        // The exFAT volume's MBR entry carries MbrType.NTFS. Its boot sector has the exFAT
        // signature at byte 3.
        assertEquals(MbrType.NTFS, (PartitionTable.detect(d) as MbrTable).partitions[0].type)
        val fs = FatFileSystem(volume(d), FileSystemType.EXFAT)
        assertTrue(volume(d).matches(3L, ExfatSignature.signature, 0, 8))
        assertEquals(OperationResult.OK, fs.check().status)
        // The same FatFileSystem class, given EXFAT, passes check and writes /a/b without /a
        // having been created first.
        fs.writeFile("/a/b", ByteArray(5).inputStream(), 5) {}
    }
}
