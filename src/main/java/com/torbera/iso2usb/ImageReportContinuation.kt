/*
 * Refreshes the image-selection part of the burner screen from one image report, with all changes
 * made under the fragment's mutex. The file name, size and label text come first, each falling
 * back from the image to the selected file and then to a placeholder or empty string. The option
 * widgets then take one of three states: no image, where all options are hidden, unchecked and
 * collapsed; a raw image, which gets the same reset; or any other image. Every image that is
 * present then passes through size and boot rules that force or lock the file system and partition
 * table spinners. The fragment's own update methods run last, after every widget has its new
 * state.
 */
package com.torbera.iso2usb

import android.view.View
import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import com.torbera.commons.USB
import iso.IsoImage
import kotlinx.coroutines.sync.withLock

/**
 * Pairs the fragment whose views and appState it edits with the image from one report; a null
 * image is handled as "no image", even when a file is selected.
 */
internal class ImageReportContinuation(
    private val fragment: IsoBurnerFragment,
    private val isoImage: IsoImage?
) {

    /**
     * Updates the image's details and the format options from the image report.
     */
    suspend fun report() {
        // The whole refresh holds the fragment's mutex, so other work guarded by the same mutex cannot
        // interleave with these view and state changes.
        fragment.mutex.withLock {
            val image = isoImage
            // The file is read once here, but the size and label fallbacks below read
            // appState.isoFile.value again.
            val isoFile = fragment.appState.isoFile.value
            val fileName = isoFile?.name() ?: ("<-" + CommonUtils.getString(R.string.not_selected) + "->")
            fragment. tvIsoFile.setText(fileName)

            // Falls back to the file's length when the image reports size 0 or an estimated size.
            // For example, an image with size 0 and a file of 4096 bytes shows the formatted 4096.
            val sizeText = if (image != null && image.size() > 0 && !image.isSizeEstimated()) {
                CommonUtils.formatSize(image.size())
            } else if (fragment.appState.isoFile.value != null) {
                CommonUtils.formatSize(fragment.appState.isoFile.value!!.length())
            } else {
                ""
            }
            fragment. tvIsoSize.setText(sizeText)

            // An empty label falls back to the file name, so the label field shows the file name
            // whenever a file is selected and the image has no label.
            val labelText = if (image != null && image.label().isNotEmpty()) {
                image.label()
            } else if (fragment.appState.isoFile.value != null) {
                fragment.appState.isoFile.value!!.name()
            } else {
                ""
            }
            fragment. tvIsoLabel.setText(labelText)

            // With no image, each option widget is hidden and each checkbox unchecked, so no
            // hidden box stays checked. Both expandable sections are collapsed in appState and in
            // the views, and the expand icon's rotation is reset to 0.
            if (image == null) {
                fragment. tvFileSystem.setVisibility(View.GONE)
                fragment. tvPartitionTable.setVisibility(View.GONE)
                fragment. spinnerFileSystem.setVisibility(View.GONE)
                fragment. spinnerPartitionTable.setVisibility(View.GONE)
                fragment. spacer4.setVisibility(View.GONE)

                fragment. chkSpeedMode.setVisibility(View.GONE)
                fragment. chkSpeedMode.setChecked(false)
                fragment. chkSplit.setVisibility(View.GONE)
                fragment. chkSplit.setChecked(false)

                fragment. cardAdvancedOptions.setVisibility(View.GONE)
                fragment. divider1.setVisibility(View.GONE)
                fragment. spacer1.setVisibility(View.GONE)
                fragment. spacer2.setVisibility(View.GONE)
                fragment. spacer3.setVisibility(View.GONE)
                fragment. cardWindowsCustomization.setVisibility(View.GONE)
                fragment. appState.setAdvancedOptionsExpanded(false)
                fragment. appState.setWindowsCustomizationExpanded(false)
                fragment. expandableContentAdvanced.setVisibility(View.GONE)
                fragment. expandableContent.setVisibility(View.GONE)
                fragment. ivExpandIcon.setRotation(0f)
                fragment. chkWin11TPM.setVisibility(View.GONE)
                fragment. chkWin11TPM.setChecked(false)
                fragment. chkOnlineAccount.setVisibility(View.GONE)
                fragment. chkOnlineAccount.setChecked(false)
                fragment. chkLocalAccount.setVisibility(View.GONE)
                fragment. chkLocalAccount.setChecked(false)
                fragment. chkRegionalOption.setVisibility(View.GONE)
                fragment. chkRegionalOption.setChecked(false)
                fragment. chkPrivacy.setVisibility(View.GONE)
                fragment. chkPrivacy.setChecked(false)
                fragment. chkDisableBitlocker.setVisibility(View.GONE)
                fragment. chkDisableBitlocker.setChecked(false)

                // This clears the size text set a few lines above, so the null-image case always
                // ends with an empty size field.
                fragment. tvIsoSize.setText("")
                // Each spinner is set to position 1 only when it is not already there.
                if (fragment.spinnerFileSystem. selectedItemPosition != 1) {
                    fragment. spinnerFileSystem.setSelection(1)
                }
                if (fragment.spinnerPartitionTable.selectedItemPosition != 1) {
                    fragment. spinnerPartitionTable.setSelection(1)
                }
            } else {
                // The four file-system and partition-table widgets are hidden for raw images and
                // shown for all others.
                fragment. tvFileSystem.setVisibility(if (image.isRawImage()) View.GONE else View.VISIBLE)
                fragment. tvPartitionTable.setVisibility(if (image.isRawImage()) View.GONE else View.VISIBLE)
                fragment. spinnerFileSystem.setVisibility(if (image.isRawImage()) View.GONE else View.VISIBLE)
                fragment. spinnerPartitionTable.setVisibility(if (image.isRawImage()) View.GONE else View.VISIBLE)

                // A raw image gets the same reset as the null case, apart from the size text. The
                // rules below still run for it and may change the hidden spinners.
                if (image.isRawImage()) {
                    fragment. spacer4.setVisibility(View.GONE)
                    fragment. chkSpeedMode.setVisibility(View.GONE)
                    fragment. chkSpeedMode.setChecked(false)
                    fragment. chkSplit.setVisibility(View.GONE)
                    fragment. chkSplit.setChecked(false)

                    fragment. cardAdvancedOptions.setVisibility(View.GONE)
                    fragment. divider1.setVisibility(View.GONE)
                    fragment. spacer1.setVisibility(View.GONE)
                    fragment. spacer2.setVisibility(View.GONE)
                    fragment. spacer3.setVisibility(View.GONE)
                    fragment. cardWindowsCustomization.setVisibility(View.GONE)
                    fragment. appState.setAdvancedOptionsExpanded(false)
                    fragment. appState.setWindowsCustomizationExpanded(false)
                    fragment. expandableContentAdvanced.setVisibility(View.GONE)
                    fragment. expandableContent.setVisibility(View.GONE)
                    fragment. ivExpandIcon.setRotation(0f)
                    fragment. chkWin11TPM.setVisibility(View.GONE)
                    fragment. chkWin11TPM.setChecked(false)
                    fragment. chkOnlineAccount.setVisibility(View.GONE)
                    fragment. chkOnlineAccount.setChecked(false)
                    fragment. chkLocalAccount.setVisibility(View.GONE)
                    fragment. chkLocalAccount.setChecked(false)
                    fragment. chkRegionalOption.setVisibility(View.GONE)
                    fragment. chkRegionalOption.setChecked(false)
                    fragment. chkPrivacy.setVisibility(View.GONE)
                    fragment. chkPrivacy.setChecked(false)
                    fragment. chkDisableBitlocker.setVisibility(View.GONE)
                    fragment. chkDisableBitlocker.setChecked(false)

                    if (fragment.spinnerFileSystem. selectedItemPosition != 1) {
                        fragment. spinnerFileSystem.setSelection(1)
                    }
                    if (fragment.spinnerPartitionTable.selectedItemPosition != 1) {
                        fragment. spinnerPartitionTable.setSelection(1)
                    }
                }

                // 2_199_023_255_040 = (2^32 - 1) sectors of 512 bytes, the most that MBR can address
                val shouldDisableNTFS =
                    (!image.usesLegacyBoot && image.isUefiBootable()) || USB.getDeviceSize() > 2_199_023_255_040L
                // This reads the image held in appState, not the local image. It gives false when
                // that image is null.
                val hasEFIinISO = fragment.appState.isoImage.value?.hasEfiPartition() ?: false
                // Worked example: with shouldDisableNTFS false, a UEFI-bootable image and
                // hasEFIinISO true, the result is !(true && true) = false. With hasEFIinISO false,
                // the result is always true.
                val shouldDisableMBR = !((shouldDisableNTFS || image.isUefiBootable()) && hasEFIinISO)
                // This is tested only when shouldDisableMBR is false, and it drives the partition
                // table spinner, not the file system spinner.
                val shouldDisableFAT32 =
                    (shouldDisableNTFS && image.hasEfiPartition()) || USB.getDeviceSize() > 2_199_023_255_040L

                // Reads chkSplit as it stands before the Windows branch below changes its
                // visibility. For example, with large files and split visible and checked, the
                // spinner is not forced unless the device is larger than the limit.
                val mustUseNTFS =
                    (image.hasLargeFiles() && (fragment.chkSplit.getVisibility() != View.VISIBLE || !fragment.chkSplit.isChecked())) || USB.getDeviceSize() > 2_199_023_255_040L
                fragment. spinnerFileSystem.setEnabled(!mustUseNTFS)

                // When forced, the file system spinner is moved to position 1 and stays disabled.
                if (mustUseNTFS && fragment.spinnerFileSystem.selectedItemPosition != 1) {
                    fragment. spinnerFileSystem.setSelection(1)
                }

                // The MBR rule wins over the FAT32 rule. The spinner is locked at position 0 in
                // the first case and at position 1 in the second, and is enabled only when neither
                // rule applies.
                if (shouldDisableMBR) {
                    if (fragment.spinnerPartitionTable.selectedItemPosition != 0) {
                        fragment. spinnerPartitionTable.setSelection(0)
                    }
                    fragment. spinnerPartitionTable.setEnabled(false)
                } else if (shouldDisableFAT32) {
                    if (fragment.spinnerPartitionTable.selectedItemPosition != 1) {
                        fragment. spinnerPartitionTable.setSelection(1)
                    }
                    fragment. spinnerPartitionTable.setEnabled(false)
                } else {
                    fragment. spinnerPartitionTable.setEnabled(true)
                }

                // A device of exactly 2_199_023_255_040 bytes still counts as within the limit, so
                // it shows the options and split box for Windows images.
                if (image.isWindows() && USB.getDeviceSize() <= 2_199_023_255_040L) {
                    fragment. cardAdvancedOptions.setVisibility(View.VISIBLE)
                    fragment. divider1.setVisibility(View.VISIBLE)
                    fragment. spacer1.setVisibility(View.VISIBLE)
                    fragment. spacer2.setVisibility(View.VISIBLE)

                    fragment. chkSplit.setVisibility(View.VISIBLE)
                } else {
                    // Split is unchecked before it is hidden, so no hidden split choice stays
                    // checked.
                    fragment. chkSplit.setChecked(false)
                    fragment. chkSplit.setVisibility(View.GONE)

                    fragment. cardAdvancedOptions.setVisibility(View.GONE)
                    fragment. divider1.setVisibility(View.GONE)
                    fragment. spacer1.setVisibility(View.GONE)
                    fragment. spacer2.setVisibility(View.GONE)
                }
            }
            // These calls come last and still hold the mutex, so they read the visibility,
            // selection and checked states set above.
            fragment. updateButtonsAndSections()
            fragment. updateSpeedModeAndSpace()
            fragment. updateWindowsOptions()
        }
    }
}
