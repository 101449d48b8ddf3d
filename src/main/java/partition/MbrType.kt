package partition

/** The partition type byte of an MBR entry. Tables read back may hold any id. */
data class MbrType(val id: Byte) {
    companion object {
        val FAT12 = MbrType(0x01)
        /** NTFS and exFAT share this id. */
        val NTFS = MbrType(0x07)
        val FAT32_LBA = MbrType(0x0C)
        val FAT16_LBA = MbrType(0x0E)
        val LINUXNATIVE = MbrType(0x83.toByte())
        val GPT_PROTECTIVE = MbrType(0xEE.toByte())
        val EFI_FAT = MbrType(0xEF.toByte())
    }
}
