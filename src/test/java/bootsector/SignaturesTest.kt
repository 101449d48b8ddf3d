/*
 * Formats in-memory drives with the exFAT, NTFS and ext libraries. Checks the boot-sector
 * signatures, the ext name lookup and MBR finishing against the raw bytes.
 */
package bootsector

import blockdevice.MemoryDevice
import com.torbera.filesystems.fs.exfat.Exfat
import com.torbera.filesystems.fs.ext.Ext
import com.torbera.filesystems.fs.ntfs3g.Ntfs
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The FAT ones are checked on real fat32-lib volumes in DiskFormatterTest. */
class SignaturesTest {
    @Test
    fun exfatAndNtfsOemNamesAtOffset3() {
        val exfat = MemoryDevice(64).also { Exfat.format(it, 4096) }
        val ntfs = MemoryDevice(64).also { Ntfs.attach(it); Ntfs.format("x"); Ntfs.unmount() }
        // Byte 3 starts the 8-byte OEM name, and each format must match only its own signature.
        assertTrue(exfat.matches(3L, ExfatSignature.signature, 0, 8))
        assertFalse(exfat.matches(3L, NtfsSignature.signature, 0, 8))
        assertTrue(ntfs.matches(3L, NtfsSignature.signature, 0, 8))
        assertFalse(ntfs.matches(54L, FatSignatures.fat, 0, 8))
    }

    @Test
    fun extVersionFromSuperblock() {
        for (version in 2..4) {
            val d = MemoryDevice(64)
            Ext.attach(d)
            Ext.format(version, "label")
            assertEquals(FsNames.names[version - 1], FsNames.read(d))
        }
        val d = MemoryDevice(64)
        // Only the ext magic 0xEF53 at byte 56 of the superblock at 1024: with no version found
        // the name is plain ext, and an all-zero drive gives null.
        ByteBuffer.wrap(d.bytes).order(ByteOrder.LITTLE_ENDIAN).putShort(1024 + 56, 0xEF53.toShort())
        assertEquals("ext", FsNames.read(d))
        assertNull(FsNames.read(MemoryDevice(64)))
    }

    @Test
    fun mbrWriterKeepsTheRestOfSector0() {
        val d = MemoryDevice(2)
        d.bytes.fill(7, 0, 1024)
        MbrWriter.finish(d)
        // Bytes 509 to 512: the byte before the signature and sector 1's first byte keep their 7s,
        // while 510 and 511 get 0x55 0xAA.
        assertEquals(listOf<Byte>(7, 0x55, 0xAA.toByte(), 7), d.bytes.slice(509..512))
    }
}
