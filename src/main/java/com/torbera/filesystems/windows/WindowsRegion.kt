package com.torbera.filesystems.windows

import java.util.Locale

object WindowsRegion {
    /** The device's region from its default locale: the country's name, else its code. */
    fun getDeviceRegion(): String {
        val locale = Locale.getDefault()
        return locale.displayCountry.ifEmpty { locale.country }
    }
}
