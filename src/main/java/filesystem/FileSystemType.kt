package filesystem

/** The file systems a drive can be formatted with. BurnIsoWorker switches on the ordinal: keep the order. */
enum class FileSystemType { FAT, FAT12, FAT16, FAT32, EXFAT, NTFS, EXT, EXT2, EXT3, EXT4 }
