// Stand-in: an NTFS volume (ntfs-3g in the real app, a native library no served package
// provides). check() looks for the NTFS boot sector; files are accepted and not stored.
package com.torbera.filesystems.fs.ntfs3g

import blockdevice.BlockDevice
import bootsector.NtfsSignature
import com.torbera.filesystems.fs.StandInFileSystem
import filesystem.OperationResult

class NtfsFileSystem : StandInFileSystem() {
    var blockDevice: BlockDevice? = null
    var label: String = ""

    override fun check(): OperationResult {
        val ok = blockDevice?.matches(3L, NtfsSignature.signature, 0, NtfsSignature.signature.size) == true
        return OperationResult(if (ok) OperationResult.OK else OperationResult.ERROR)
    }
}
