package bootsector

/** The type string of a FAT12/16 boot sector, at offset 54. */
object FatSignatures {
    val fat = "FAT     ".toByteArray(Charsets.US_ASCII)
    val fat12 = "FAT12   ".toByteArray(Charsets.US_ASCII)
}

object Fat16Signature {
    val signature = "FAT16   ".toByteArray(Charsets.US_ASCII)
}

/** The type string of a FAT32 boot sector, at offset 82. */
object Fat32Signature {
    val signature = "FAT32   ".toByteArray(Charsets.US_ASCII)
}

/** The OEM name of an exFAT boot sector, at offset 3. */
object ExfatSignature {
    val signature = "EXFAT   ".toByteArray(Charsets.US_ASCII)
}

/** The OEM name of an NTFS boot sector, at offset 3. */
object NtfsSignature {
    val signature = "NTFS    ".toByteArray(Charsets.US_ASCII)
}
