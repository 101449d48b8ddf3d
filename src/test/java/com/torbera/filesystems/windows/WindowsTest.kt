/*
 * Checks that the device region follows the default locale, which is restored in finally so other
 * tests keep theirs, and that reserved Windows user names include account and device names.
 */
package com.torbera.filesystems.windows

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class WindowsTest {
    @Test
    fun regionAndReservedNames() {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(Locale.GERMANY.displayCountry, WindowsRegion.getDeviceRegion())
        } finally {
            Locale.setDefault(saved)
        }
        assertTrue(WindowsUsers.reservedNames().containsAll(listOf("Administrator", "Guest", "CON", "LPT1")))
    }
}
