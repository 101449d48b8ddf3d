/*
 * Fills the two caller-owned refs with this process's name and its pid.
 */
package com.torbera.iso2usb

import android.app.Application
import android.os.Process
import kotlin.jvm.internal.Ref

fun processNameCoroutine(processName: Ref.ObjectRef<String>, pid: Ref.IntRef) {
    processName.element = Application.getProcessName()
    pid.element = Process.myPid()
}
