package com.torbera.iso2usb

import androidx.work.Configuration
import com.torbera.commons.USB
import kotlin.jvm.internal.Ref
import writer.BurnRequest

/**
 * The app: gives this process its own WebView data folder, credits back the coins of a run that
 * never finished and starts watching for USB drives.
 */
class MyApplication : com.torbera.commons.MyApplication(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        val processName = Ref.ObjectRef<String>()
        val pid = Ref.IntRef()
        processNameCoroutine(processName, pid)
        webViewSuffixCoroutine(processName, pid)
        pendingCountCheckCoroutine()
        USB.start(this)
    }

    companion object {
        lateinit var instance: MyApplication

        /** The burn that BurnIsoWorker runs next. */
        @Volatile
        var burnRequest: BurnRequest? = null
    }
}
