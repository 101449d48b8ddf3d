// Stand-in for the nononsenseapps file picker (see AbstractFilePickerActivity): a list of the
// current folder's entries; a folder opens, a file is returned as the activity's result Uri.
package com.nononsenseapps.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment

abstract class AbstractFilePickerFragment<T> : Fragment() {
    protected var currentPath: T? = null
    private lateinit var list: ListView

    fun setArgs(startPath: String?, mode: Int, allowMultiple: Boolean, allowCreateDir: Boolean, allowExistingFile: Boolean, singleClick: Boolean) {
        // Only the start path is kept. The mode, multiple-selection, folder-creation,
        // existing-file and single-click flags are ignored, unlike the library, whose setArgs
        // stores them all in the arguments.
        arguments = Bundle().apply { putString(AbstractFilePickerActivity.EXTRA_START_PATH, startPath) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = ListView(requireContext())
        currentPath = getPath(arguments?.getString(AbstractFilePickerActivity.EXTRA_START_PATH) ?: "/")
        refresh()
        list.setOnItemClickListener { _, _, position, _ ->
            val item = getItems(currentPath!!)[position]
            if (isDir(item)) {
                currentPath = item
                refresh()
            } else {
                requireActivity().setResult(Activity.RESULT_OK, Intent().setData(toUri(item)))
                requireActivity().finish()
            }
        }
        return list
    }

    private fun refresh() {
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, getItems(currentPath!!).map { getName(it) })
    }

    /** The visible entries of a folder, folders first, each group by name. */
    fun getItems(dir: T): List<T> = listChildren(dir).filter { isItemVisible(it) }
        .sortedWith(compareBy({ !isDir(it) }, { getName(it).lowercase() }))

    protected abstract fun getPath(path: String): T
    protected abstract fun listChildren(dir: T): List<T>
    protected abstract fun isDir(item: T): Boolean
    protected abstract fun getName(item: T): String
    protected abstract fun toUri(item: T): Uri
    protected open fun isItemVisible(item: T): Boolean = true
}
