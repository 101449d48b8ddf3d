// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package mbrcode

object BootTypeMbrCode { val code = ByteArray(440) }
object DefaultMbrCode { val code = ByteArray(440) }
object EfiMbrCode { val code = ByteArray(440) }
object GptMbrCode { val code = ByteArray(440) }
object GrubMbrCode { val code = ByteArray(440) }
object LegacyMbrCode { val code = ByteArray(440) }
object StandardMbrCode { val code = ByteArray(440) }
object SyslinuxMbrCode { val code = ByteArray(440) }
