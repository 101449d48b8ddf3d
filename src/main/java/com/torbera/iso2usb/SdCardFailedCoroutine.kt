/*
 * Shows a toast saying SD card detection failed, tagged error 0x2, with no further detail.
 */
package com.torbera.iso2usb

import com.torbera.commons.CommonUtils
import com.torbera.commons.ToastUtils

internal suspend fun SdCardFailedCoroutine() {
    ToastUtils.show(
        CommonUtils.getString(com.torbera.commons.R.string.failed_to_detect_sdcard) + ": error 0x2")
}
