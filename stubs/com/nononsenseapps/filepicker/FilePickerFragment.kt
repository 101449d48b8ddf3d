// Stand-in for the nononsenseapps file picker (see AbstractFilePickerActivity): the picker over
// java.io.File.
package com.nononsenseapps.filepicker

import android.net.Uri
import java.io.File

open class FilePickerFragment : AbstractFilePickerFragment<File>() {
    override fun getPath(path: String): File = File(path)
    override fun listChildren(dir: File): List<File> = dir.listFiles()?.toList() ?: emptyList()
    override fun isDir(item: File): Boolean = item.isDirectory
    override fun getName(item: File): String = item.name
    override fun toUri(item: File): Uri = Uri.fromFile(item)
}
