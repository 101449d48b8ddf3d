/*
 * Shows a toast saying SD card detection failed, tagged error 0x3, followed by the exception's
 * message.
 */
package com.torbera.iso2usb

import com.torbera.commons.CommonUtils
import com.torbera.commons.ToastUtils

internal suspend fun SdCardErrorMessageCoroutine(error: Exception) {
    ToastUtils.show(
        CommonUtils.getString(com.torbera.commons.R.string.failed_to_detect_sdcard) +
                "\n error 0x3 : " + error.message)
}
