/*
 * Loads the ISO file held in isoFileRef behind a progress dialog, then checks it for an archive
 * and for known file systems. If a format is found, the labels are updated; if not, the file is
 * closed and the state cleared. Work that touches the fragment runs under Dispatchers.Main, and
 * the dialog is dismissed on both paths.
 */
package com.torbera.iso2usb

import com.torbera.commons.CommonUtils
import com.torbera.commons.MyApplication
import com.torbera.commons.R
import iso.IsoFile
import holder.Holder
import iso.IsoImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadIsoCoroutine(
    private val f: IsoBurnerFragment,
    private val isoFileRef: Holder<IsoFile>,
) {
    suspend operator fun invoke() {
        f.appState.getProgressDialog().setTexts(
            CommonUtils.getString(R.string.please_wait),
            CommonUtils.getString(R.string.reading_iso_file),
        )
        // The dialog is shown only when a fragment manager exists; with none, the later dismiss
        // calls still run.
        f.currentFragmentManager()?.let { fragmentManager ->
            f.appState.getProgressDialog().show(fragmentManager, f.appState.getProgressDialog()::class.java.name)
        }

        withContext(Dispatchers.Main) {
            f.setIsoFile(isoFileRef)
        }
        // If appState still has no file after setIsoFile, loading stops with an exception before
        // any checks run.
        if (f.appState.getIsoFile().value == null) {
            throw Exception(CommonUtils.getString(R.string.error_open_file))
        }

        val isoImage = IsoImage()

        val isoArchive = isoImage.open(MyApplication.getInstance(), f.appState.getIsoFile().value as IsoFile)
        val format = isoArchive?.getArchive()?.archiveFormat
        // Results are not used.
        isoImage.getFileSystemName()
        isoImage.getPartitionScheme()
        isoImage.hasFatFileSystem()
        format.toString()
        // One match is enough: an archive or an ISO, UDF or FAT file system counts as supported.
        if ((isoArchive != null) || isoImage.hasIsoFileSystem() || isoImage.hasUdfFileSystem() || isoImage.hasFatFileSystem()) {
            withContext(Dispatchers.Main) {
                f.updateLabels(isoArchive, isoImage)
            }
            f.appState.getProgressDialog().dismiss()
        } else {
            // Closing and releasing come before clearState, because once the state is cleared the
            // handles can no longer be reached.
            f.appState.getIsoFile().value?.close()
            f.appState.getIsoFileSystem().value?.release()

            withContext(Dispatchers.Main) {
                f.clearState()
            }
            f.appState.getProgressDialog().dismiss()

            CommonUtils.showDialog(
                CommonUtils.getString(R.string.error),
                CommonUtils.getString(R.string.unsupported_file),
                CommonUtils.getString(R.string.ok),
            )

            return
        }

        // This is reached only for supported files; cancelling the warning closes and releases the
        // file, then nulls the three values on the main thread.
        if (!isoImage.isBootable()) {
            CommonUtils.showDialog(
                CommonUtils.getString(R.string.warning),
                CommonUtils.getString(R.string.non_bootable_warning),
                CommonUtils.getString(R.string.ok),
                CommonUtils.getString(R.string.cancel),
                onNegativeButtonClick = {
                    f.appState.getIsoFile().value?.close()
                    f.appState.getIsoFileSystem().value?.release()

                    withContext(Dispatchers.Main) {
                        f.appState.getIsoImage().value = null
                        f.appState.getIsoFile().value = null
                        f.appState.getIsoFileSystem().value = null
                    }
                },
            )
        }
    }
}
