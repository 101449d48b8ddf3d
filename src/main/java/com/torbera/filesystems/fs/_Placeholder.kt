// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package com.torbera.filesystems.fs

import blockdevice.BlockDevice
import filesystem.FileSystem
import filesystem.FileSystemType
import filesystem.OperationResult
import java.io.InputStream

abstract class PlaceholderFs : FileSystem {
    override fun check(): OperationResult = TODO("issue 3")
    override fun cancel() {}
    override fun createDirectory(path: String): Unit = TODO("issue 3")
    override fun writeFile(path: String, input: InputStream, length: Long, progress: (Long) -> Unit): Unit = TODO("issue 3")
    override fun close() {}
}
