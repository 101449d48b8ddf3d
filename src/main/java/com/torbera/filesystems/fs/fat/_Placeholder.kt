// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package com.torbera.filesystems.fs.fat

import blockdevice.BlockDevice
import com.torbera.filesystems.fs.PlaceholderFs
import filesystem.FileSystemType

class FatFileSystem(val device: BlockDevice, val type: FileSystemType) : PlaceholderFs()
