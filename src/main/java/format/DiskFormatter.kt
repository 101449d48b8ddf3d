package format

import android.content.Context
import blockdevice.BlockDevice
import blockdevice.PartitionDevice
import com.torbera.filesystems.fs.exfat.Exfat
import com.torbera.filesystems.fs.ntfs3g.Ntfs
import com.torbera.filesystems.fs.fat.FatBlockDevice
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import filesystem.FileSystemType
import java.io.IOException
import java.util.UUID
import kotlin.random.Random
import partition.GptPartition
import partition.GptTable
import partition.GptType
import partition.MbrPartition
import partition.MbrTable
import partition.MbrType

/** Partitions a drive with one data partition and formats it with FAT12/16/32 or exFAT. */
object DiskFormatter {
    /** The data partition starts at 1 MiB (with 512-byte sectors), as current tools align it. */
    const val START = 2048L
    const val UEFI_IMAGE = "uefi/uefi-ntfs.img"

    /** Sectors zeroed at the start of the new partition, over any old boot sector or superblock. */
    private const val CLEARED = 64

    private const val KIB = 1024L
    private const val MIB = 1024 * KIB
    private const val GIB = 1024 * MIB

    /**
     * The cluster sizes in bytes that a volume of this size can take, smallest first, from
     * Microsoft's limits: FAT32 512 bytes to 32 KiB with 65525 to 268435445 clusters and at most
     * 2^32 sectors; exFAT 4 KiB to 32 MiB with at most 2^32 - 11 clusters; NTFS 4 KiB to 2 MiB
     * with at most 2^32 - 1 clusters. Other file systems: none (the formatter's own choice).
     */
    fun getClusterSizes(fs: FileSystemType, bytes: Long, sectorSize: Int): IntArray = when (fs) {
        FileSystemType.FAT32 ->
            if (bytes / sectorSize > 0xFFFFFFFFL) emptyList()
            else powers(sectorSize, 32 * KIB).filter { fat32Clusters(bytes, sectorSize, it) in 65525..0x0FFFFFF5 }
        FileSystemType.EXFAT -> powers(maxOf(sectorSize, 4096), 32 * MIB).filter { bytes / it <= 0xFFFFFFF5L }
        FileSystemType.NTFS -> powers(maxOf(sectorSize, 4096), 2 * MIB).filter { bytes / it <= 0xFFFFFFFFL }
        else -> emptyList()
    }.toIntArray()

    /**
     * Windows' default cluster size for a volume of this size (Microsoft's "Default cluster size
     * for NTFS, FAT, and exFAT" tables); 0 for the file systems without one here.
     */
    fun getDefaultClusterSize(fs: FileSystemType, bytes: Long): Int = when (fs) {
        FileSystemType.FAT32 -> when {
            bytes <= 64 * MIB -> 512
            bytes <= 128 * MIB -> 1024
            bytes <= 256 * MIB -> 2048
            bytes <= 8 * GIB -> 4096
            bytes <= 16 * GIB -> 8192
            bytes <= 32 * GIB -> 16384
            else -> 32768
        }
        FileSystemType.EXFAT -> when {
            bytes <= 256 * MIB -> 4096
            bytes <= 32 * GIB -> 32768
            else -> 131072
        }
        // 4 KiB up to 16 TiB, then doubling with the size: the smallest size NTFS allows.
        FileSystemType.NTFS -> getClusterSizes(fs, bytes, 512).firstOrNull() ?: 0
        else -> 0
    }

    /**
     * Writes an MBR (one active partition) or a GPT (one basic data partition) from sector 2048,
     * with, when uefi, the UEFI:NTFS image as a second partition at the end; then formats the
     * first one. FAT12/16/32 through fat32-lib (FAT: the type it picks for the size), with
     * clusterSize when it is above 0; exFAT and NTFS through their stand-ins. False when the drive fails.
     */
    fun format(
        context: Context,
        device: BlockDevice,
        label: String,
        gpt: Boolean,
        type: FileSystemType,
        uefi: Boolean,
        clusterSize: Int = 0,
    ): Boolean = try {
        val image = if (uefi) context.assets.open(UEFI_IMAGE).use { it.readBytes() } else null
        if (type == FileSystemType.NTFS) {
            Ntfs.attach(partition(device, label, gpt, MbrType.NTFS, GptType.MICROSOFT_BASIC_DATA_PARTITION, image))
            Ntfs.format(label).also { Ntfs.unmount() }
        } else if (type == FileSystemType.EXFAT) {
            val volume = partition(device, label, gpt, MbrType.NTFS, GptType.MICROSOFT_BASIC_DATA_PARTITION, image)
            val bytes = volume.blocks * volume.getSectorSize()
            Exfat.format(volume, if (clusterSize > 0) clusterSize else getDefaultClusterSize(type, bytes))
        } else {
            val sectors = dataSectors(device, gpt, image)
            val formatter = SuperFloppyFormatter.get(FatBlockDevice(PartitionDevice(device, START, sectors)))
            when (type) {
                FileSystemType.FAT12 -> formatter.setFatType(FatType.FAT12)
                FileSystemType.FAT16 -> formatter.setFatType(FatType.FAT16)
                FileSystemType.FAT32 -> formatter.setFatType(FatType.FAT32)
                else -> formatter
            }
            val mbrType = when (formatter.fatType) {
                FatType.FAT12 -> MbrType.FAT12
                FatType.FAT16 -> MbrType.FAT16_LBA
                else -> MbrType.FAT32_LBA
            }
            partition(device, label, gpt, mbrType, GptType.MICROSOFT_BASIC_DATA_PARTITION, image)
            if (clusterSize > 0) {
                // fat32-lib has no setter for it: setFatType stores its own choice in this field.
                SuperFloppyFormatter::class.java.getDeclaredField("sectorsPerCluster").apply {
                    isAccessible = true
                    setInt(formatter, clusterSize / device.getSectorSize())
                }
            }
            formatter.setVolumeLabel(fatLabel(label)).format().close()
            true
        }
    } catch (e: IOException) {
        false
    } catch (e: IllegalArgumentException) {
        // fat32-lib's answer to a size that its FAT type or the cluster size cannot format
        false
    }

    /**
     * Writes the table for one data partition from [START] (and the UEFI image's partition after
     * it when image is given), clears what lies before and at the start of the data partition,
     * and returns that partition.
     */
    fun partition(
        device: BlockDevice,
        label: String,
        gpt: Boolean,
        mbrType: MbrType,
        gptType: GptType,
        image: ByteArray?,
    ): PartitionDevice {
        val sectorSize = device.getSectorSize()
        val sectors = dataSectors(device, gpt, image)
        val imageStart = START + sectors
        val imageSectors = (image?.size ?: 0).toLong() / sectorSize
        device.writeBlocks(1L, ByteArray(((START - 1) * sectorSize).toInt()), 0, ((START - 1) * sectorSize).toInt())
        if (gpt) {
            val partitions = mutableListOf(GptPartition(gptType, UUID.randomUUID(), START, sectors, 0L, label))
            if (image != null) {
                partitions += GptPartition(
                    GptType.EFI_SYSTEM_PARTITION, UUID.randomUUID(), imageStart, imageSectors, 0L, "UEFI:NTFS"
                )
            }
            GptTable(partitions).write(device)
        } else {
            val data = MbrPartition(
                (-128).toByte(), MbrPartition.chs(START), mbrType, MbrPartition.chs(imageStart - 1), START, sectors
            )
            data.validate()
            val partitions = mutableListOf(data)
            if (image != null) {
                partitions += MbrPartition(
                    0, MbrPartition.chs(imageStart), MbrType.EFI_FAT,
                    MbrPartition.chs(imageStart + imageSectors - 1), imageStart, imageSectors
                )
            }
            MbrTable(partitions, Random.nextInt()).write(device)
        }
        if (image != null) device.writeBlocks(imageStart, image, 0, image.size)
        val volume = PartitionDevice(device, START, sectors)
        volume.writeBlocks(0L, ByteArray(CLEARED * sectorSize), 0, CLEARED * sectorSize)
        return volume
    }

    /**
     * The data partition's length: up to the end of the disk (with GPT, of its usable area, before
     * the backup entries and header), or up to the UEFI image, which starts on a 1 MiB boundary.
     */
    private fun dataSectors(device: BlockDevice, gpt: Boolean, image: ByteArray?): Long {
        val end = if (gpt) device.blocks - 33 else device.blocks
        if (image == null) return end - START
        return (end - image.size / device.getSectorSize()) / START * START - START
    }

    /**
     * A FAT volume label: at most 11 characters, upper case as Windows writes it, with characters
     * that a FAT short name cannot hold (non-ASCII, controls, "*+,./:;<=>?[\]|) as '_';
     * "NO NAME" when empty; padded with spaces to 11, since fat32-lib pads the root directory's
     * label entry with zeros, which fsck.fat rejects.
     */
    private fun fatLabel(label: String): String = label.trimStart().uppercase()
        .map { if (it in ' '..'~' && it !in "\"*+,./:;<=>?[\\]|") it else '_' }
        .joinToString("").take(11).ifEmpty { "NO NAME" }.padEnd(11)

    private fun powers(from: Int, to: Long): List<Int> =
        generateSequence(from) { it * 2 }.takeWhile { it <= to }.toList()

    /**
     * The clusters of a FAT32 volume with 32 reserved sectors and 2 FATs, its FAT sized as
     * Microsoft's FAT specification (and fat32-lib) computes it.
     */
    private fun fat32Clusters(bytes: Long, sectorSize: Int, clusterSize: Int): Long {
        val perCluster = clusterSize / sectorSize
        val data = bytes / sectorSize - 32
        val perFatSector = (sectorSize / 2L * perCluster + 2) / 2
        val fatSectors = (data + perFatSector - 1) / perFatSector
        return (data - 2 * fatSectors) / perCluster
    }
}
