/*
 * Reacts to the result of opening a picked ISO image. An unsuccessful or empty result releases the
 * image and file system held in the shared app state and refreshes the labels on the main thread.
 * A successful result is loaded on the IO dispatcher under a timeout. Any failure while loading
 * releases resources, resets state, dismisses the progress dialog, waits for the task, shows an
 * error and records it.
 */
package com.torbera.iso2usb

import resource.Resource
import resource.Status
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import com.torbera.commons.runWithTimeout
import holder.Holder
import iso.IsoFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

/**
 * Closes the image and reader and refreshes labels when opening did not succeed or gave no data;
 * otherwise loads it under a timeout.
 */
internal suspend fun loadPickedFileCoroutine(resource: Resource<IsoFile>, isoBurnerFragment: IsoBurnerFragment) {
    try {
        // A SUCCESS status with null data takes this path too, but no dialog appears because its
        // status is not FAILED.
        if(resource.status != Status.SUCCESS || resource.data == null) {
            isoBurnerFragment.appState.isoImage.value?.close()
            isoBurnerFragment.appState.isoFileSystem.value?.release()
            withContext(Dispatchers.Main) {
                UpdateIsoLabelsCoroutine(isoBurnerFragment)(this)
            }
            if (resource.status == Status.FAILED)
                CommonUtils.showDialog(
                    CommonUtils.getString(R.string.error),
                    CommonUtils.getString(R.string.error_open_file) + "\n" + resource.message,
                    CommonUtils.getString(R.string.ok)
                )
            return
        } else {
            try {
                // Give up on loading after ten minutes
                runWithTimeout((10 * 60 * 1000).milliseconds, CoroutineScope(Dispatchers.IO)) {
                    LoadIsoCoroutine(isoBurnerFragment, Holder(resource.data))()
                }
            } catch (e: TimeoutCancellationException) {
                isoBurnerFragment.appState.isoImage.value?.close()
                isoBurnerFragment.appState.isoFileSystem.value?.release()
                withContext(Dispatchers.Main) {
                    // Timeouts reset with ClearStateAfterReadCoroutine while other exceptions use
                    // ClearStateAfterCheckCoroutine; the two handlers differ only in this call.
                    ClearStateAfterReadCoroutine(isoBurnerFragment)(this)
                }
                isoBurnerFragment.appState.getProgressDialog().dismiss()
                isoBurnerFragment.appState.task.awaitCompletion()
                CommonUtils.showDialog(
                    CommonUtils.getString(R.string.error),
                    CommonUtils.getString(R.string.error_open_file) + "\n" + e.message,
                    CommonUtils.getString(R.string.ok)
                )
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (e: Exception) {
                isoBurnerFragment.appState.isoImage.value?.close()
                isoBurnerFragment.appState.isoFileSystem.value?.release()
                withContext(Dispatchers.Main) {
                    ClearStateAfterCheckCoroutine(isoBurnerFragment)(this)
                }
                isoBurnerFragment.appState.getProgressDialog().dismiss()
                isoBurnerFragment.appState.task.awaitCompletion()
                CommonUtils.showDialog(
                    CommonUtils.getString(R.string.error), CommonUtils.getString(R.string.error_open_file) + "\n" + e.message, CommonUtils.getString(R.string.ok),
                )
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                // Runs after success and failure alike, so every path out of the load ends by
                // waiting on the task and closing the current image.
                isoBurnerFragment.appState.task.awaitCompletion()
                isoBurnerFragment.appState.isoImage.value?.close()
            }
        }
    } catch (e: Exception) {
        // Anything thrown outside the inner handlers, such as by the dialogs or the label refresh,
        // is printed and recorded instead of propagating.
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
