/*
 * Pins the cluster sizes that DiskFormatter allows and picks, for each file system, drive size and
 * sector size. getClusterSizes returns the allowed sizes smallest first, so first() is the
 * minimum. getDefaultClusterSize returns the single size chosen.
 */
package format

import filesystem.FileSystemType.EXFAT
import filesystem.FileSystemType.FAT32
import filesystem.FileSystemType.NTFS
import org.junit.Assert.assertEquals
import org.junit.Test

class ClusterSizeTest {
    private val mib = 1L shl 20
    private val gib = 1L shl 30
    private val tib = 1L shl 40

    @Test
    fun fat32ClusterCountAndSectorLimits() {
        // 32 MiB is under 65525 clusters even with 512-byte clusters; 33 MiB is over it only with them
        assertEquals(listOf<Int>(), DiskFormatter.getClusterSizes(FAT32, 32 * mib, 512).toList())
        assertEquals(listOf(512), DiskFormatter.getClusterSizes(FAT32, 33 * mib, 512).toList())
        assertEquals((9..15).map { 1 shl it }, DiskFormatter.getClusterSizes(FAT32, 32 * gib, 512).toList())
        // With 4096-byte sectors the list starts at the sector size. On 1 GiB only 4 and 8 KiB
        // pass, because larger clusters leave too few clusters for FAT32.
        assertEquals(listOf(4096, 8192), DiskFormatter.getClusterSizes(FAT32, gib, 4096).toList())
        // at most 268435445 clusters: 2 TiB needs 8 KiB; and no more than 2^32 sectors
        assertEquals(8192, DiskFormatter.getClusterSizes(FAT32, 2 * tib - 512, 512).first())
        // 2 TiB is 2^32 sectors of 512 bytes, beyond the sector limit, so no size is allowed. One
        // sector less still allows sizes, with 8 KiB as the smallest.
        assertEquals(listOf<Int>(), DiskFormatter.getClusterSizes(FAT32, 2 * tib, 512).toList())
    }

    @Test
    fun exfatAndNtfsRanges() {
        // exFAT on 64 GiB allows 4 KiB up to 32 MiB. At 16 TiB the smallest allowed size grows to
        // 8 KiB.
        assertEquals((12..25).map { 1 shl it }, DiskFormatter.getClusterSizes(EXFAT, 64 * gib, 512).toList())
        assertEquals(8192, DiskFormatter.getClusterSizes(EXFAT, 16 * tib, 512).first())
        // NTFS allows 4 KiB to 2 MiB. 16 TiB over 4 KiB clusters is 2^32 clusters, so one sector
        // less still takes 4 KiB, while 16 TiB itself needs 8 KiB.
        assertEquals((12..21).map { 1 shl it }, DiskFormatter.getClusterSizes(NTFS, 16 * tib - 4096, 512).toList())
        assertEquals(8192, DiskFormatter.getClusterSizes(NTFS, 16 * tib, 512).first())
    }

    @Test
    fun defaultsFromMicrosoftTables() {
        val cases = listOf(
            Triple(FAT32, 64 * mib, 512), Triple(FAT32, 64 * mib + 1, 1024), Triple(FAT32, 8 * gib, 4096),
            Triple(FAT32, 32 * gib, 16384), Triple(FAT32, 64 * gib, 32768),
            Triple(EXFAT, 256 * mib, 4096), Triple(EXFAT, 32 * gib, 32768), Triple(EXFAT, 64 * gib, 131072),
            Triple(NTFS, tib, 4096), Triple(NTFS, 16 * tib, 8192), Triple(NTFS, 100 * tib, 32768),
        )
        // The message names the file system and byte count, so a failing row can be found. 64 MiB
        // and one byte more mark the step from 512 to 1024.
        for ((fs, bytes, size) in cases) assertEquals("$fs $bytes", size, DiskFormatter.getDefaultClusterSize(fs, bytes))
    }
}
