package compat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

object NotificationChannels {
    /** A low-importance channel, so progress updates don't make a sound each time. */
    @RequiresApi(Build.VERSION_CODES.O)
    fun create(id: String, name: String): NotificationChannel =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)
}
