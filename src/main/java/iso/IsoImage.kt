package iso

import android.content.Context
import java.io.DataInputStream

/**
 * What an image holds, read once by open(): its file systems, label and size, how it boots,
 * whether it is a Windows installer, and the Windows options chosen for the burn.
 *
 * The app also builds a bare IsoImage() for MS-DOS/FreeDOS boots and only sets those two on it.
 */
class IsoImage {
    private var archive: IsoArchive? = null
    private var iso = false
    private var udf = false
    private var fat = false
    private var partitionScheme: String? = null
    private var volumeLabel = ""
    private var volumeSize = 0L
    private var sizeEstimated = false
    private var bootSignature = false // 0x55AA at the end of sector 0
    private var mbrBootCode = false
    private var elToritoBootable = false
    private var efiEntry = false
    private var efiLoader = false
    private var windows = false
    private var windowsVersion: Int? = null
    private var largeFiles = false
    private var totalSize = 0L

    /** An El Torito entry for x86 BIOS (platform 0). */
    var usesLegacyBoot = false
        private set
    var usesSyslinux = false
        private set
    var usesGrub = false
        private set

    /** The El Torito default entry's media type: 0 no emulation, 1-3 floppy, 4 hard disk. */
    var bootType = 0
        private set

    /**
     * Other boot loaders at the root: grldr (GRUB4DOS), io.sys (MS-DOS), kernel.sys (FreeDOS).
     * Windows' bootmgr is not one (isWindows() covers it).
     */
    var extras: List<String> = emptyList()
        private set

    // Options chosen in the app
    private var msDos = false
    private var freeDos = false
    private var localAccount = false
    private var regionalOptions = false
    private var privacy = false
    private var bypassTpm = false
    private var bypassOnlineAccount = false
    private var userName: String? = null
    private var disableBitlocker = false

    val usesDosBoot: Boolean get() = msDos || freeDos

    /** Reads the image; gives its ISO 9660 tree, or null when it has none (raw image, unknown). */
    fun open(context: Context, file: IsoFile): IsoArchive? {
        val start = ByteArray(1024)
        file.readAt(0, start, 0, start.size)
        bootSignature = u16(start, 510) == 0xAA55
        mbrBootCode = bootSignature && (0 until 440).any { start[it].toInt() != 0 }
        val fatAtStart = isFatBootSector(start)
        partitionScheme = when {
            String(start, 512, 8, Charsets.ISO_8859_1) == "EFI PART" -> "GPT"
            bootSignature && !fatAtStart -> "MBR"
            else -> null
        }
        fat = fatAtStart || (partitionScheme == "MBR" && isFatBootSector(readSector(file, u32(start, 446 + 8) * 512)))

        // Volume descriptors from sector 16: ISO 9660's ("CD001") and UDF's recognition sequence
        var primary: ByteArray? = null
        var joliet: ByteArray? = null
        var sector = 16L
        while (true) {
            val d = ByteArray(2048)
            if (file.readAt(sector * 2048, d, 0, d.size) < d.size) break
            when (String(d, 1, 5, Charsets.ISO_8859_1)) {
                "CD001" -> when (d[0].toInt() and 0xFF) {
                    0 -> if (String(d, 7, 23, Charsets.ISO_8859_1) == "EL TORITO SPECIFICATION") readBootCatalog(file, u32(d, 0x47))
                    1 -> if (primary == null) primary = d
                    // Joliet: escape sequence %/@, %/C or %/E (UCS-2 levels 1 to 3)
                    2 -> if (d[88] == '%'.code.toByte() && d[89] == '/'.code.toByte() && d[90].toInt().toChar() in "@CE") joliet = d
                }
                "NSR02", "NSR03" -> udf = true
                "BEA01", "TEA01", "BOOT2", "CDW02" -> {}
                else -> break
            }
            sector++
        }

        iso = primary != null
        if (primary == null) {
            volumeSize = file.length()
            sizeEstimated = true
            return null
        }
        volumeLabel = if (joliet != null) {
            String(joliet, 40, 32, Charsets.UTF_16BE).trim()
        } else {
            String(primary, 40, 32, Charsets.ISO_8859_1).trim()
        }
        // Volume space size (blocks) times the logical block size
        volumeSize = u32(primary, 80) * u16(primary, 128)

        val archive = IsoArchive(file, joliet ?: primary, joliet != null, udf)
        this.archive = archive
        val entries = archive.getEntries()
        fun has(path: String) = archive.findEntry(path) != null

        totalSize = entries.filter { !it.isDirectory() }.sumOf { it.getSize() }
        largeFiles = entries.any { it.getSize() > 0xFFFFFFFFL }
        efiLoader = entries.any { it.path.matches(Regex("/efi/boot/boot[^/]*\\.efi", RegexOption.IGNORE_CASE)) }
        // Top levels: the root and up to two folders down, e.g. /boot/isolinux/isolinux.bin
        usesSyslinux = entries.any {
            it.path.count { c -> c == '/' } <= 3 &&
                it.path.substringAfterLast('/').lowercase() in listOf("isolinux", "syslinux", "isolinux.bin", "syslinux.cfg")
        }
        usesGrub = has("/boot/grub")
        extras = listOf("grldr", "io.sys", "kernel.sys").filter { has("/$it") }
        windows = has("/sources/install.wim") || has("/sources/install.esd") || (has("/bootmgr") && has("/sources/boot.wim"))
        windowsVersion = if (windows) readWindowsVersion(archive) else null
        return archive
    }

    fun hasIsoFileSystem(): Boolean = iso

    /** UDF's NSR02/NSR03 descriptor in the volume recognition area. */
    fun hasUdfFileSystem(): Boolean = udf

    /** A FAT boot sector at sector 0, or at the start of the first MBR partition. */
    fun hasFatFileSystem(): Boolean = fat

    fun getFileSystemName(): String? = when {
        udf -> "UDF"
        iso -> "ISO9660"
        fat -> "FAT"
        else -> null
    }

    /** "GPT" (header at sector 1), "MBR" (0x55AA at sector 0, not a FAT boot sector) or null. */
    fun getPartitionScheme(): String? = partitionScheme

    /** Joliet's volume label if the image has one, else the primary descriptor's; "" if none. */
    fun label(): String = volumeLabel

    /** The volume's size, or the file's length when the image has no volume descriptor. */
    fun size(): Long = volumeSize

    fun isSizeEstimated(): Boolean = sizeEstimated

    /** The sum of all file sizes. */
    fun getTotalSize(): Long = totalSize

    /** An El Torito bootable entry, or a raw image with a boot signature. */
    fun isBootable(): Boolean = elToritoBootable || (isRawImage() && bootSignature)

    /** An El Torito EFI entry (platform 0xEF) or /efi/boot/boot*.efi. */
    fun isUefiBootable(): Boolean = efiEntry || efiLoader

    /** An El Torito EFI entry: an EFI system partition image inside the ISO. */
    fun hasEfiPartition(): Boolean = efiEntry

    /** ISO 9660 with an MBR at sector 0, so the image also boots written as it is. */
    fun isHybrid(): Boolean = iso && bootSignature

    /** Sector 0 holds boot code before its 0x55AA. */
    fun hasMbrBoot(): Boolean = mbrBootCode

    /** /sources/install.wim or install.esd, or bootmgr with /sources/boot.wim. */
    fun isWindows(): Boolean = windows

    /** 10 or 11 for a Windows image, null for others. */
    fun getWindowsVersion(): Int? = windowsVersion

    /** A file over 4 GiB - 1, which FAT32 cannot hold. */
    fun hasLargeFiles(): Boolean = largeFiles

    /** An MBR, GPT or FAT boot sector at sector 0 and no ISO 9660: copied to the drive as it is. */
    fun isRawImage(): Boolean = !iso && (bootSignature || partitionScheme != null)

    /** The raw-copy flag. */
    fun isIsoMode(): Boolean = isRawImage()

    fun setMsDos(value: Boolean) { msDos = value }
    fun setFreeDos(value: Boolean) { freeDos = value }
    fun setLocalAccount(value: Boolean) { localAccount = value }
    fun setRegionalOptions(value: Boolean) { regionalOptions = value }
    fun setPrivacy(value: Boolean) { privacy = value }
    fun setBypassTpm(value: Boolean) { bypassTpm = value }
    fun setBypassOnlineAccount(value: Boolean) { bypassOnlineAccount = value }
    fun setUsername(value: String?) { userName = value }
    fun setDisableBitlocker(value: Boolean) { disableBitlocker = value }

    fun isMsDos(): Boolean = msDos
    fun isFreeDos(): Boolean = freeDos
    fun getLocalAccount(): Boolean = localAccount
    fun getRegionalOptions(): Boolean = regionalOptions
    fun getPrivacy(): Boolean = privacy
    fun getBypassTpm(): Boolean = bypassTpm
    fun getBypassOnlineAccount(): Boolean = bypassOnlineAccount
    fun getUsername(): String? = userName
    fun getDisableBitlocker(): Boolean = disableBitlocker

    /** Drops the image's reference to the tree. The tree and the file stay open: later jobs read them. */
    fun close() {
        archive = null
    }

    private fun readSector(file: IsoFile, pos: Long): ByteArray = ByteArray(512).also { file.readAt(pos, it, 0, it.size) }

    // A jump, "FAT" where FAT12/16 or FAT32 name their type, and the boot signature
    private fun isFatBootSector(b: ByteArray): Boolean {
        val jump = b[0].toInt() and 0xFF
        return (jump == 0xEB || jump == 0xE9) && u16(b, 510) == 0xAA55 &&
            (String(b, 54, 3, Charsets.ISO_8859_1) == "FAT" || String(b, 82, 3, Charsets.ISO_8859_1) == "FAT")
    }

    // The boot catalog: a validation entry, the default entry (platform of the validation entry),
    // then sections (header 0x90, or 0x91 for the last) each with its own platform and entries.
    private fun readBootCatalog(file: IsoFile, block: Long) {
        val c = ByteArray(2048)
        file.readAt(block * 2048, c, 0, c.size)
        if (c[0].toInt() != 1 || u16(c, 30) != 0xAA55) return
        bootEntry(c[1].toInt() and 0xFF, c, 32)
        bootType = c[33].toInt() and 0x0F
        var pos = 64
        while (pos + 32 <= c.size) {
            val header = c[pos].toInt() and 0xFF
            if (header != 0x90 && header != 0x91) break
            val platform = c[pos + 1].toInt() and 0xFF
            var count = u16(c, pos + 2)
            pos += 32
            while (count > 0 && pos + 32 <= c.size) {
                // 0x44: an extension of the entry before it
                if (c[pos].toInt() != 0x44) {
                    bootEntry(platform, c, pos)
                    count--
                }
                pos += 32
            }
            if (header == 0x91) break
        }
    }

    private fun bootEntry(platform: Int, c: ByteArray, pos: Int) {
        if (c[pos].toInt() and 0xFF != 0x88) return // not bootable
        elToritoBootable = true
        if (platform == 0) usesLegacyBoot = true
        if (platform == 0xEF) efiEntry = true
    }

    // install.wim's XML (UTF-16LE) names each edition's build: 22000 and later is Windows 11.
    // The header's XML resource entry at 0x48: size (7 bytes), flags, offset, original size.
    private fun readWindowsVersion(archive: IsoArchive): Int {
        val wim = archive.findEntry("/sources/install.wim") ?: return 10
        return try {
            DataInputStream(archive.openStream(wim)).use { input ->
                val header = ByteArray(0x60)
                input.readFully(header)
                if (String(header, 0, 8, Charsets.ISO_8859_1) != "MSWIM\u0000\u0000\u0000") return 10
                val size = u32(header, 0x48) or (u32(header, 0x4C) and 0xFFFFFFL shl 32)
                val offset = u32(header, 0x50) or (u32(header, 0x54) shl 32)
                input.skip(offset - header.size)
                val xml = ByteArray(size.toInt()).also { input.readFully(it) }
                val build = Regex("<BUILD>(\\d+)</BUILD>").findAll(String(xml, Charsets.UTF_16LE))
                    .mapNotNull { it.groupValues[1].toIntOrNull() }.maxOrNull()
                if (build != null && build >= 22000) 11 else 10
            }
        } catch (e: Exception) {
            10
        }
    }
}
