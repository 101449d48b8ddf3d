/*
 * Writes folders and files onto an existing FAT volume. The library's file system is opened on
 * first use and reused until close. Missing directories along each path are created, and file data
 * is copied from the stream in 1 MiB chunks, with progress reported after each chunk. cancel sets
 * a flag that is checked before each chunk.
 */
package com.torbera.filesystems.fs.fat

import blockdevice.BlockDevice
import bootsector.ExfatSignature
import de.waldheinz.fs.FsDirectory
import filesystem.FileSystem
import filesystem.FileSystemType
import filesystem.OperationResult
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

/** A FAT12/16/32 volume, read and written through fat32-lib. */
class FatFileSystem(
    private val device: BlockDevice,
    private val type: FileSystemType,
) : FileSystem {
    private var fat: de.waldheinz.fs.fat.FatFileSystem? = null
    @Volatile
    private var cancelled = false

    // fat32-lib cannot read exFAT, and exFAT itself is a stand-in (its formatter writes only the
    // boot sector): on an exFAT volume the files are read from their streams and not stored.
    private val exfat = type == FileSystemType.EXFAT

    /**
     * Opening is lazy, so a volume the library cannot read fails inside check, where the exception
     * is caught, and not when the object is built.
     */
    private fun fat(): de.waldheinz.fs.fat.FatFileSystem =
        fat ?: de.waldheinz.fs.fat.FatFileSystem.read(FatBlockDevice(device), false).also { fat = it }

    /**
     * For exFAT only the OEM name at offset 3 is compared. Other types pass when the library can
     * open the volume.
     */
    override fun check(): OperationResult = try {
        if (exfat) {
            val ok = device.matches(3L, ExfatSignature.signature, 0, ExfatSignature.signature.size)
            OperationResult(if (ok) OperationResult.OK else OperationResult.ERROR)
        } else {
            fat()
            OperationResult(OperationResult.OK)
        }
    } catch (e: Exception) {
        OperationResult(OperationResult.ERROR, e.message)
    }

    override fun cancel() {
        cancelled = true
    }

    override fun createDirectory(path: String) {
        if (!exfat) directory(path)
    }

    override fun writeFile(path: String, input: InputStream, length: Long, progress: (Long) -> Unit) {
        val file = if (exfat) null else {
            val folder = directory(path.substringBeforeLast('/'))
            val name = path.substringAfterLast('/')
            (folder.getEntry(name) ?: folder.addFile(name)).file.apply { setLength(length) }
        }
        val buffer = ByteArray(BUFFER_SIZE)
        var written = 0L
        // Each read asks for at most 1 MiB or whatever is left: with a length of 2.5 MiB the reads
        // ask for 1 MiB, 1 MiB, then 0.5 MiB.
        while (written < length) {
            // BurnIso catches this and reports the burn as stopped.
            if (cancelled) throw CancellationException("write of $path cancelled")
            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), length - written).toInt())
            // A stream that ends early stops the loop, and the file keeps the length set above.
            if (n < 0) break
            file?.write(written, ByteBuffer.wrap(buffer, 0, n))
            written += n
            progress(written)
        }
        file?.flush()
    }

    override fun close() {
        fat?.close()
        // Clearing the field makes a later call open the volume again.
        fat = null
        device.flush()
    }

    /** The folder at path, made with its missing parents. */
    private fun directory(path: String): FsDirectory =
        path.split('/').filter { it.isNotEmpty() }.fold(fat().root) { folder, name ->
            (folder.getEntry(name) ?: folder.addDirectory(name)).directory
        }

    companion object {
        private const val BUFFER_SIZE = 1 shl 20
    }
}
