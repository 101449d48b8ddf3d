// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package filesystem

import java.io.InputStream

enum class FileSystemType { FAT, FAT12, FAT16, FAT32, EXFAT, NTFS, EXT, EXT2, EXT3, EXT4 }

class OperationResult(val status: Int, val message: String? = null) {
    companion object {
        const val OK = 0
        const val ERROR = 1
    }
}

interface FileSystem {
    fun check(): OperationResult
    fun cancel()
    fun createDirectory(path: String)
    fun writeFile(path: String, input: InputStream, length: Long, progress: (Long) -> Unit)
    fun close()
}
