package com.torbera.iso2usb

import android.webkit.WebView
import kotlin.jvm.internal.Ref

// Gives each process its own WebView data directory
fun webViewSuffixCoroutine(processName: Ref.ObjectRef<String>, pid: Ref.IntRef) {
    // Must run before any WebView is created in this process.
    WebView.setDataDirectorySuffix("process_${processName.element}_${pid.element}")
}
