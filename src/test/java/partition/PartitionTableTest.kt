/*
 * Writes MBR and GPT tables onto in-memory devices, checks the raw bytes at their standard
 * offsets, then detects the tables back. le reads the device bytes little-endian and crc computes
 * CRC32 over a byte range, so checksums are recomputed independently of the table code. It also
 * covers the CHS encoding limits, the bounds validate enforces and GUID byte order.
 */
package partition

import blockdevice.MemoryDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PartitionTableTest {
    private fun le(d: MemoryDevice) = ByteBuffer.wrap(d.bytes).order(ByteOrder.LITTLE_ENDIAN)
    private fun crc(d: MemoryDevice, at: Int, len: Int) =
        CRC32().apply { update(d.bytes, at, len) }.value.toInt()

    @Test
    fun mbrWrittenThenDetected() {
        val d = MemoryDevice(8192)
        // Filling the boot-code area proves that writing the table leaves bytes 0 to 439
        // untouched.
        d.bytes.fill(0x11, 0, 440)
        // The arguments are status, start CHS, type, end CHS, first LBA and sector count; -128 is
        // the active flag 0x80 as a signed byte.
        val data = MbrPartition((-128).toByte(), MbrPartition.chs(2048L), MbrType.NTFS, MbrPartition.chs(6143L), 2048L, 4096L)
        val efi = MbrPartition(0, MbrPartition.chs(6144L), MbrType.EFI_FAT, MbrPartition.chs(8191L), 6144L, 2048L)
        MbrTable(mutableListOf(data, efi), 0x12345678).write(d)
        assertTrue(d.bytes.copyOf(440).all { it == 0x11.toByte() })
        assertEquals(0x12345678, le(d).getInt(440))
        assertEquals(0xAA55.toShort(), le(d).getShort(510))
        // 2048 = cylinder 0, head 32, sector 33
        assertArrayEquals(byteArrayOf(0x80.toByte(), 32, 33, 0, 0x07), d.bytes.copyOfRange(446, 451))
        val table = PartitionTable.detect(d) as MbrTable
        assertEquals(listOf(2048L to 4096L, 6144L to 2048L), table.partitions().map { it.start() to it.blocks })
        assertEquals(MbrType.EFI_FAT, table.partitions[1].type)
        // A 64-block device of zeros has no table, so detect gives null.
        assertNull(PartitionTable.detect(MemoryDevice(64)))
    }

    @Test
    fun chsPastCylinder1023() {
        // cylinder 1000 = 0x3E8: its bits 8-9 go on top of the sector byte
        assertEquals(0xE8C100, MbrPartition.chs(1000L * 255 * 63))
        // From cylinder 1024 on, the address no longer fits, so chs returns 0xFFFFFE, as it also
        // does for the largest 32-bit LBA.
        assertEquals(0xFFFFFE, MbrPartition.chs(1024L * 255 * 63))
        assertEquals(0xFFFFFE, MbrPartition.chs(0xFFFFFFFFL))
    }

    @Test
    fun validateRejectsWhatAnEntryCannotHold() {
        // Each pair breaks a limit: a start beyond 32 bits, a length beyond 32 bits, or a zero
        // length.
        for ((start, sectors) in listOf(0x100000000L to 1L, 2048L to 0x100000000L, 2048L to 0L)) {
            val p = MbrPartition(0, 0, MbrType.NTFS, 0, start, sectors)
            assertTrue(runCatching { p.validate() }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun gptWrittenThenDetected() {
        val d = MemoryDevice(8192)
        val last = 8191
        val a = GptPartition(GptType.MICROSOFT_BASIC_DATA_PARTITION, UUID.randomUUID(), 2048L, 4096L, 0L, "Données")
        // Long.MIN_VALUE sets only the top attribute bit. The accented name must survive the round
        // trip.
        val b = GptPartition(GptType.EFI_SYSTEM_PARTITION, UUID.randomUUID(), 6144L, 2014L, Long.MIN_VALUE, "UEFI:NTFS")
        GptTable(mutableListOf(a, b)).write(d)
        // In the protective MBR, type 0xEE sits at byte 450, and the sector count at 458 covers
        // every block after block 0, which is 8191 here.
        assertEquals(0xEE.toByte(), d.bytes[450])
        assertEquals(8191, le(d).getInt(446 + 12))
        // The primary header is at LBA 1 with its entries from LBA 2; the backup header is in the
        // last block with its entries in the 32 blocks before it. Each header stores the entries'
        // LBA at 72 and their CRC at 88. The header's own CRC at 16 is computed with that field
        // zeroed, so the test zeroes it, recomputes over 92 bytes and restores it.
        for ((header, entries) in listOf(512 to 1024, last * 512 to (last - 32) * 512)) {
            assertEquals("EFI PART", String(d.bytes, header, 8))
            assertEquals(crc(d, entries, 128 * 128), le(d).getInt(header + 88))
            assertEquals((entries / 512).toLong(), le(d).getLong(header + 72))
            val stored = le(d).getInt(header + 16)
            le(d).putInt(header + 16, 0)
            assertEquals(stored, crc(d, header, 92))
            le(d).putInt(header + 16, stored)
        }
        // At offset 24 the backup header records its own LBA, the last block.
        assertEquals(last.toLong(), le(d).getLong(last * 512 + 24))
        // The first and last usable LBAs are 34, just after the primary entries, and 8158 = 8191 -
        // 33, just before the backup entries.
        assertEquals(34L to 8158L, le(d).getLong(512 + 40) to le(d).getLong(512 + 48))
        val found = (PartitionTable.detect(d) as GptTable).partitions
        assertEquals(listOf(a, b).map { listOf(it.type, it.guid, it.start(), it.blocks, it.attributes, it.name) },
            found.map { listOf(it.type, it.guid, it.start(), it.blocks, it.attributes, it.name) })
        // Changing one header byte breaks the primary header's CRC, and detection then gives null
        // even though the backup is intact.
        d.bytes[512 + 30]++
        assertNull(PartitionTable.detect(d))
    }

    @Test
    fun guidBytesAreMixedEndian() {
        // The first three fields are stored little-endian and the rest as written: EBD0A0A2
        // becomes A2A0D0EB, B9E5 becomes E5B9, 4433 becomes 3344, and 87C0-68B6B72699C7 stays
        // unchanged.
        val bytes = GptPartition.guidBytes(UUID.fromString("EBD0A0A2-B9E5-4433-87C0-68B6B72699C7"))
        assertEquals("A2A0D0EBE5B9334487C068B6B72699C7", bytes.joinToString("") { "%02X".format(it) })
    }
}
