package mbrcode

// Placeholders: the real MBR boot codes are other projects' binaries. Each is 440 bytes (the
// boot code area of sector 0): its name, then a fill byte of its own, so that they differ.
private fun placeholder(name: String, fill: Int): ByteArray {
    val code = ByteArray(440) { fill.toByte() }
    name.toByteArray(Charsets.US_ASCII).copyInto(code)
    return code
}

object BootTypeMbrCode {
    val code = placeholder("BootTypeMbrCode", 0x01)
}

object DefaultMbrCode {
    val code = placeholder("DefaultMbrCode", 0x02)
}

object EfiMbrCode {
    val code = placeholder("EfiMbrCode", 0x03)
}

object GptMbrCode {
    val code = placeholder("GptMbrCode", 0x04)
}

object GrubMbrCode {
    val code = placeholder("GrubMbrCode", 0x05)
}

object LegacyMbrCode {
    val code = placeholder("LegacyMbrCode", 0x06)
}

object StandardMbrCode {
    val code = placeholder("StandardMbrCode", 0x07)
}

object SyslinuxMbrCode {
    val code = placeholder("SyslinuxMbrCode", 0x08)
}
