/*
 * Writes one Linux data partition with no UEFI image, then formats it ext4 through Ext; false when
 * attach fails or the drive throws IOException.
 */
package formatter

import blockdevice.BlockDevice
import com.torbera.filesystems.fs.ext.Ext
import format.DiskFormatter
import java.io.IOException
import partition.GptType
import partition.MbrType

/** Partitions a drive like DiskFormatter, with one Linux partition, and formats it ext4. */
object ExtFormatter {
    fun format(device: BlockDevice, label: String, gpt: Boolean): Boolean = try {
        val volume = DiskFormatter.partition(
            device, label, gpt, MbrType.LINUXNATIVE, GptType.LINUX_FILESYSTEM_DATA, null
        )
        // Detaches whatever Ext still holds before attaching the new volume.
        Ext.umount()
        if (!Ext.attach(volume)) {
            false
        } else {
            val result = Ext.format(4, if (label.isEmpty()) "Volume Label" else label)
            // Unmounted whether format succeeded or not, before its result is returned.
            Ext.umount()
            result
        }
    } catch (e: IOException) {
        false
    }
}
