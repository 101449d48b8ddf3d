/*
 * Recomputes the filesystem and partition-table options for the chosen ISO image against the
 * current USB drive, holding the operation mutex. It calls updateUsbInfo first, then works out MBR
 * and GPT limits from the image's boot flags and the drive's capacity. Where a choice is forced,
 * it pins the spinner to that position and disables it. Drives beyond the MBR limit also lose the
 * split and advanced options. Buttons and cluster sizes are refreshed last.
 */
package com.torbera.iso2usb

import android.view.View
import com.torbera.commons.USB
import kotlinx.coroutines.sync.withLock

/**
 * Updates the filesystem and partition table options for the selected USB drive
 * while holding the operation mutex.
 */
suspend fun IsoBurnerFragment.updateUsbAvailability() = operationMutex.withLock {
    updateUsbInfo()

    val isoImage = appState.isoImage().value

    // 2199023255040 bytes is the largest disk an MBR partition table can address
    val isUsbLarge = USB.capacity() > 2199023255040L

    val fitsMbr = (isoImage?.isLegacyBootable() == true || isoImage?.isHybrid() == false) && !isUsbLarge
    val isHybrid = isoImage?.isHybrid() == true

    // forceMbr holds unless the image is UEFI-bootable and either does not fit MBR or is hybrid; a
    // null image also forces MBR.
    val forceMbr = !((!fitsMbr || isHybrid) && isoImage?.isUefiBootable() == true)
    val forceGpt = !fitsMbr

    // ----------------------------------------------------------
    // AUTO FILESYSTEM SELECTION
    // ----------------------------------------------------------
    val largeFilesUnsplit =
        isoImage?.hasFilesOver4Gb() == true && (chkSplit.visibility != View.VISIBLE || !chkSplit.isChecked)

    val disableFilesystem = largeFilesUnsplit || isUsbLarge

    spinnerFileSystem.isEnabled = !disableFilesystem
    // Only changes the selection when it differs, so a disabled spinner is always left at position
    // 1.
    if (disableFilesystem && spinnerFileSystem.selectedItemPosition != 1) {
        spinnerFileSystem.setSelection(1)
    }

    // ----------------------------------------------------------
    // AUTO PARTITION TABLE SELECTION
    // ----------------------------------------------------------
    when {
        // forceMbr is tested first, so it wins when both flags hold, as for a non-UEFI image on a
        // drive over the MBR limit.
        forceMbr -> {
            if (spinnerPartitionTable.selectedItemPosition != 0)
                spinnerPartitionTable.setSelection(0)
            spinnerPartitionTable.isEnabled = false
        }
        forceGpt -> {
            if (spinnerPartitionTable.selectedItemPosition != 1)
                spinnerPartitionTable.setSelection(1)
            spinnerPartitionTable.isEnabled = false
        }
        else -> {
            spinnerPartitionTable.isEnabled = true
        }
    }

    if (isUsbLarge) {
        chkSplit.isChecked = false
        chkSplit.visibility = View.GONE
        cardAdvancedOptions.visibility = View.GONE
        divider1.visibility = View.GONE
        spacer1.visibility = View.GONE
        spacer2.visibility = View.GONE
    }

    // These run after the spinners are set, so they read the final selections.
    updateButtonsFromSelection()
    updateClusterSizeSpinnerFrom()
}
