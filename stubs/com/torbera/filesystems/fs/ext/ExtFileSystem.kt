// Stand-in: an ext volume (a native ext driver in the real app, which no served package
// provides). check() looks for the superblock; files are accepted and not stored.
package com.torbera.filesystems.fs.ext

import blockdevice.BlockDevice
import bootsector.FsNames
import com.torbera.filesystems.fs.StandInFileSystem
import filesystem.FileSystemType
import filesystem.OperationResult

class ExtFileSystem(private val device: BlockDevice, val type: FileSystemType) : StandInFileSystem() {
    override fun check(): OperationResult =
        OperationResult(if (FsNames.read(device) != null) OperationResult.OK else OperationResult.ERROR)
}
