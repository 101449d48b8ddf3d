package partition

import java.util.UUID

/** The partition type GUID of a GPT entry. Tables read back may hold any GUID. */
data class GptType(val guid: UUID) {
    companion object {
        val MICROSOFT_BASIC_DATA_PARTITION = GptType(UUID.fromString("EBD0A0A2-B9E5-4433-87C0-68B6B72699C7"))
        val LINUX_FILESYSTEM_DATA = GptType(UUID.fromString("0FC63DAF-8483-4772-8E79-3D69D8477DE4"))
        val EFI_SYSTEM_PARTITION = GptType(UUID.fromString("C12A7328-F81F-11D2-BA4B-00A0C93EC93B"))
    }
}
