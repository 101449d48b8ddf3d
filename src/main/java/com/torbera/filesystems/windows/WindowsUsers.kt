package com.torbera.filesystems.windows

object WindowsUsers {
    /** Names Windows keeps for itself: built-in accounts and groups, and reserved device names. */
    fun reservedNames(): List<String> = listOf(
        "Administrator", "Administrators", "Guest", "Guests", "DefaultAccount", "WDAGUtilityAccount",
        "System", "LocalSystem", "LocalService", "NetworkService", "TrustedInstaller",
        "Users", "Everyone", "HomeGroupUser$", "defaultuser0",
        "CON", "PRN", "AUX", "NUL",
        "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9",
    )
}
