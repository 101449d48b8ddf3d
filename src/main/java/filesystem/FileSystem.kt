package filesystem

import java.io.InputStream

/**
 * A formatted volume that a burn fills with folders and files. Paths are absolute, with "/"
 * between names ("/sources/install.wim").
 */
interface FileSystem {
    /** OK when the volume opens and its boot sector is valid, ERROR otherwise. */
    fun check(): OperationResult

    /**
     * Stops the running write: writeFile then throws java.util.concurrent.CancellationException,
     * and so does every later writeFile.
     */
    fun cancel()

    /** Creates the folder and any missing parents. */
    fun createDirectory(path: String)

    /**
     * Writes length bytes from input as the file at path (missing folders are created). progress gets
     * the bytes of this file written so far.
     */
    fun writeFile(path: String, input: InputStream, length: Long, progress: (Long) -> Unit)

    /** Flushes everything to the device. */
    fun close()
}
