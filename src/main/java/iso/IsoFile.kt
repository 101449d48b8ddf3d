package iso

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer

/**
 * The picked image file, opened through the content resolver, so content:// and file:// Uris
 * both work. Opening throws when the file cannot be opened.
 *
 * seek() and read() share one position. readAt() reads at any offset without moving it, which
 * is how the ISO reader reads the file.
 */
class IsoFile(context: Context, val uri: Uri, mode: String = "r") {
    private val descriptor = context.contentResolver.openFileDescriptor(uri, mode)
        ?: throw FileNotFoundException(uri.toString())
    private val channel = FileInputStream(descriptor.fileDescriptor).channel
    private var position = 0L

    // The resolver's display name when it has one (content Uris), else the last path segment.
    private val displayName: String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: uri.toString()

    fun name(): String = displayName

    fun length(): Long = channel.size()

    fun seek(pos: Long) {
        position = pos
    }

    fun read(buf: ByteArray): Int = read(buf, 0, buf.size)

    /** Reads at the current position and moves past what was read; -1 at the end. */
    fun read(buf: ByteArray, off: Int, len: Int): Int {
        val n = readAt(position, buf, off, len)
        if (n > 0) position += n
        return n
    }

    /** Reads up to len bytes at pos, fewer only at the end of the file; -1 when pos is past it. */
    fun readAt(pos: Long, buf: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var done = 0
        while (done < len) {
            val n = channel.read(ByteBuffer.wrap(buf, off + done, len - done), pos + done)
            if (n < 0) break
            done += n
        }
        return if (done == 0) -1 else done
    }

    fun close() {
        channel.close()
        descriptor.close()
    }
}
