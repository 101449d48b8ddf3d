/*
 * Runs whole burns through the Burning helper and checks the bytes that land on the drive. Before
 * opens a new drive and the burner screen, and After finishes them, so each test starts from a
 * reset app state. One test sets each of an image's boot flags in turn and checks the boot code
 * written. The other burns NTFS on GPT and checks the UEFI partition and the backup header.
 */
package com.torbera.iso2usb.workers

import filesystem.FileSystemType
import iso.IsoImage
import mbrcode.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import partition.PartitionTable
import testutil.Burning
import ui.BurnStateHolder

@RunWith(RobolectricTestRunner::class)
class BurnIsoWorkerTest {
    @Before
    fun open() = Burning.open()

    @After
    fun close() = Burning.close()

    @Test
    fun bootCodeFollowsHowTheImageBoots() {
        Burning.pick("plain.iso")
        for ((flag, code) in listOf(
            "windows" to DefaultMbrCode.code, "bootType" to BootTypeMbrCode.code, "efiLoader" to EfiMbrCode.code,
            "usesSyslinux" to SyslinuxMbrCode.code, "mbrBootCode" to StandardMbrCode.code, "usesGrub" to GrubMbrCode.code,
        )) {
            // The image's own flag, as reading such an image sets it
            val image = IsoImage().also { IsoImage::class.java.getDeclaredField(flag).apply { isAccessible = true }.set(it, if (flag == "bootType") 2 else true) }
            Burning.start(false, FileSystemType.FAT32, image, coins = 2)
            // The first 440 bytes of block 0 are the MBR boot-code area, and each flag must select
            // its own code.
            assertArrayEquals(flag, code, Burning.bytes(0, 440))
        }
    }

    @Test
    fun ntfsOnGptGetsTheUefiNtfsPartitionBeforeTheBackupTable() {
        Burning.start(true, FileSystemType.NTFS, Burning.pick("linux.iso"), coins = 2)
        val device = BurnStateHolder.state().blockDevice!!
        val uefi = PartitionTable.detect(device)!!.partitions()[1]
        val image = Burning.app.assets.open("uefi/uefi-ntfs.img").readBytes()
        assertEquals(image.size / 512L, uefi.blocks)
        // The UEFI partition must end before the last 33 blocks, which hold the backup entries and
        // backup header.
        assertTrue(uefi.start() + uefi.blocks <= device.blocks - 33)
        assertArrayEquals(image, Burning.bytes(uefi.start() * 512, image.size))
        // The last block must start with the backup GPT header's signature.
        assertEquals("EFI PART", String(Burning.bytes((device.blocks - 1) * 512, 8)))
    }
}
