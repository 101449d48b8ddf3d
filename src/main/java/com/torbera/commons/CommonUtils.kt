package com.torbera.commons

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import androidx.appcompat.app.AlertDialog
import iso.IsoFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resource.Resource

object CommonUtils {

    fun getString(id: Int): String = MyApplication.appContext().getString(id)

    fun getFormattedString(id: Int, vararg args: Any?): String = MyApplication.appContext().getString(id, *args)

    fun prefs(): SharedPreferences =
        MyApplication.appContext().getSharedPreferences("iso2usb", Context.MODE_PRIVATE)

    fun formatSize(bytes: Long): String = Formatter.formatFileSize(MyApplication.appContext(), bytes)

    fun formatClusterSize(bytes: Int): String = when {
        bytes >= 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
        bytes >= 1024 -> "${bytes / 1024} KB"
        else -> "$bytes bytes"
    }

    /**
     * Shows a dialog on the current activity, from any thread. The button callbacks run on the main
     * thread; a null negative text leaves that button out.
     */
    fun showDialog(
        title: String,
        message: String,
        positive: String,
        negative: String? = null,
        onPositiveButtonClick: suspend () -> Unit = {},
        onNegativeButtonClick: suspend () -> Unit = {},
    ) {
        Handler(Looper.getMainLooper()).post {
            val activity = MyMainActivity.getInstance() ?: return@post
            val builder = AlertDialog.Builder(activity, R.style.MyDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive) { _, _ -> MainScope().launch { onPositiveButtonClick() } }
            if (negative != null) {
                builder.setNegativeButton(negative) { _, _ -> MainScope().launch { onNegativeButtonClick() } }
            }
            builder.show()
        }
    }

    /**
     * Opens the system document picker; the chosen file is opened in mode and handed to callback
     * as SUCCESS, an unopenable one as FAILED with the reason, no choice as CANCELED.
     */
    fun pickFile(mode: String, callback: suspend (Resource<IsoFile>) -> Unit) {
        val activity = MyMainActivity.getInstance() ?: return
        activity.pickDocument { uri ->
            MainScope().launch {
                val resource = if (uri == null) {
                    Resource.canceled()
                } else {
                    withContext(Dispatchers.IO) {
                        try {
                            Resource.success(IsoFile(activity.applicationContext, uri, mode))
                        } catch (e: Exception) {
                            Resource.failed(e.message)
                        }
                    }
                }
                callback(resource)
            }
        }
    }
}
