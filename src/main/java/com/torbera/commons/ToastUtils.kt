package com.torbera.commons

import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtils {
    /** Shows a short toast from any thread. */
    fun show(text: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(MyApplication.appContext(), text, Toast.LENGTH_SHORT).show()
        }
    }
}
