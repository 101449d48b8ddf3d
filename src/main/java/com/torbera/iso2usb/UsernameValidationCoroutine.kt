/*
 * Checks the username typed into a dialog. If the name is accepted, it stores the name, turns on
 * the local account and opens the confirmation dialog. The checks run in order: empty, shorter
 * than three characters, then a case-insensitive match with Windows reserved names. The first
 * check that fails sets an error on the field and leaves the dialog open.
 */
package com.torbera.iso2usb

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import com.torbera.filesystems.windows.WindowsUsers
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

class UsernameValidationCoroutine(
    private val text: EditText,
    private val fragment: IsoBurnerFragment,
    private val dialog: AlertDialog
) {
    suspend operator fun invoke() {
        // The input is trimmed first. For example, "  ab " has 2 characters and fails the length
        // check.
        val username = text.text?.toString()?.trim()
        val forbiddenNames = WindowsUsers.reservedNames().map { it.lowercase() }

        when {
            username.isNullOrEmpty() -> {
                text.error = CommonUtils.getString(R.string.username_too_short)
                return
            }

            username.length < 3 -> {
                text.error = CommonUtils.getString(R.string.username_too_short)
                return
            }

            forbiddenNames.contains(username.lowercase()) -> {
                text.error = CommonUtils.getString(R.string.invalid_username)
                return
            }

            else -> {
                fragment.appState.setUsername(username)
                // The flag is set on the current image only if one exists.
                fragment.appState.isoImage.value?.setLocalAccount(true)
                fragment.appState.setLocalAccount(true)
                dialog.dismiss()
                delay(250.milliseconds)
                fragment.showLocalAccountConfirmDialog(username)
            }
        }
    }
}
