// Stand-in: the base of the NTFS and ext file systems, whose real drivers are native libraries
// that no served package provides. Folders are ignored and file contents are read from their
// streams (with progress and cancel as FileSystem describes) but not stored.
package com.torbera.filesystems.fs

import filesystem.FileSystem
import java.io.InputStream
import java.util.concurrent.CancellationException

abstract class StandInFileSystem : FileSystem {
    @Volatile
    private var cancelled = false

    override fun cancel() {
        cancelled = true
    }

    override fun createDirectory(path: String) {}

    override fun writeFile(path: String, input: InputStream, length: Long, progress: (Long) -> Unit) {
        val buffer = ByteArray(1 shl 20)
        var read = 0L
        while (read < length) {
            if (cancelled) throw CancellationException("write of $path cancelled")
            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), length - read).toInt())
            if (n < 0) break
            read += n
            progress(read)
        }
    }

    override fun close() {}
}
