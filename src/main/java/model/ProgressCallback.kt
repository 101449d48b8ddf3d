package model

import com.torbera.commons.MyApplication
import com.torbera.iso2usb.R
import com.torbera.iso2usb.workers.BurnIsoWorker
import kotlin.jvm.internal.Ref

/**
 * Carries a burn's progress to the worker's notification and the progress views; stopped is the
 * worker's shared stop flag.
 */
class ProgressCallback(val worker: BurnIsoWorker, val stopped: Ref.BooleanRef) {
    fun onProgress(percent: Int, currentFile: String) {
        val notification = worker.notificationBuilder.setContentText(currentFile).setProgress(100, percent, false).build()
        if (worker.canPostNotifications) {
            worker.notificationManagerCompat.notify(worker.notificationId, notification)
        }
        val title = worker.applicationContext.getString(R.string.burning_iso)
        for (view in listOf(worker.progressDialog, MyApplication.AppState.getInstance().progressFragment)) {
            view.setTexts(title, currentFile)
            view.setProgress(percent, currentFile)
        }
    }
}
