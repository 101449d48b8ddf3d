/*
 * Shows an SD card detection failure toast tagged error 0x4.
 */
package com.torbera.iso2usb

import com.torbera.commons.ResUtils
import com.torbera.commons.ToastUtils
import j3.d

internal suspend fun SdCardResultCoroutine(result: d.c_2<List<d.b_2>>) {
    // The result must be the d.c_2.a_2 case, because any other case makes the cast throw.
    ToastUtils.show(
        ResUtils.getString(com.torbera.commons.R.string.failed_to_detect_sdcard) + "" +
                "\n error 0x4 : " + (result as d.c_2.a_2).f())
}
