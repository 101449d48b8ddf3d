// PLACEHOLDER (to be replaced by the image reader's real files; delete this file then)
package com.torbera.filesystems.windows

object WindowsRegion { fun getDeviceRegion(): String = TODO("issue 4") }
object WindowsUsers { fun reservedNames(): List<String> = TODO("issue 4") }
