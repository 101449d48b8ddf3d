// PLACEHOLDER (to be replaced by the image reader's real files; delete this file then)
package iso

import android.content.Context
import android.net.Uri
import com.torbera.sevenzipjbinding.IInArchive
import java.io.InputStream

class IsoFile(context: Context, val uri: Uri, mode: String = "r") {
    fun name(): String = TODO("issue 4")
    fun length(): Long = TODO("issue 4")
    fun seek(pos: Long): Unit = TODO("issue 4")
    fun read(buf: ByteArray): Int = TODO("issue 4")
    fun close(): Unit = TODO("issue 4")
}

class IsoArchive {
    class Entry(val path: String, private val directory: Boolean, private val length: Long) {
        fun isDirectory() = directory
        fun getSize() = length
    }
    fun getEntries(): List<Entry> = TODO("issue 4")
    fun findEntry(path: String): Entry? = TODO("issue 4")
    fun openStream(entry: Entry): InputStream = TODO("issue 4")
    fun getArchive(): IInArchive = TODO("issue 4")
    fun release(): Unit = TODO("issue 4")
}

class IsoImage {
    fun open(context: Context, file: IsoFile): IsoArchive? = TODO("issue 4")
    fun hasIsoFileSystem(): Boolean = TODO("issue 4")
    fun hasUdfFileSystem(): Boolean = TODO("issue 4")
    fun hasFatFileSystem(): Boolean = TODO("issue 4")
    fun getFileSystemName(): String? = TODO("issue 4")
    fun getPartitionScheme(): String? = TODO("issue 4")
    fun label(): String = TODO("issue 4")
    fun size(): Long = TODO("issue 4")
    fun isSizeEstimated(): Boolean = TODO("issue 4")
    fun getTotalSize(): Long = TODO("issue 4")
    fun isBootable(): Boolean = TODO("issue 4")
    val usesLegacyBoot: Boolean get() = TODO("issue 4")
    fun isUefiBootable(): Boolean = TODO("issue 4")
    fun hasEfiPartition(): Boolean = TODO("issue 4")
    fun isHybrid(): Boolean = TODO("issue 4")
    fun hasMbrBoot(): Boolean = TODO("issue 4")
    val usesSyslinux: Boolean get() = TODO("issue 4")
    val usesGrub: Boolean get() = TODO("issue 4")
    val usesDosBoot: Boolean get() = TODO("issue 4")
    val bootType: Int get() = TODO("issue 4")
    val extras: List<String> get() = TODO("issue 4")
    fun isWindows(): Boolean = TODO("issue 4")
    fun getWindowsVersion(): Int? = TODO("issue 4")
    fun hasLargeFiles(): Boolean = TODO("issue 4")
    fun isRawImage(): Boolean = TODO("issue 4")
    fun isIsoMode(): Boolean = TODO("issue 4")
    fun setMsDos(v: Boolean) {}
    fun setFreeDos(v: Boolean) {}
    fun setLocalAccount(v: Boolean) {}
    fun setRegionalOptions(v: Boolean) {}
    fun setPrivacy(v: Boolean) {}
    fun setBypassTpm(v: Boolean) {}
    fun setBypassOnlineAccount(v: Boolean) {}
    fun setUsername(v: String?) {}
    fun setDisableBitlocker(v: Boolean) {}
    fun close() {}
}
