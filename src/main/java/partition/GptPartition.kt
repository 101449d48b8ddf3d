package partition

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** One GPT entry: type, unique GUID, first sector, length in sectors, attribute bits and name. */
class GptPartition(
    val type: GptType,
    val guid: UUID,
    private val start: Long,
    override val blocks: Long,
    val attributes: Long,
    val name: String,
) : Partition {

    override fun start(): Long = start

    /** The 128-byte entry; the name is cut to the 36 UTF-16 units it has room for. */
    internal fun bytes(): ByteArray {
        val b = ByteBuffer.allocate(ENTRY_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        b.put(guidBytes(type.guid)).put(guidBytes(guid))
        b.putLong(start).putLong(start + blocks - 1).putLong(attributes)
        b.put(name.take(36).toByteArray(Charsets.UTF_16LE))
        return b.array()
    }

    companion object {
        const val ENTRY_SIZE = 128

        /**
         * A UUID as GPT stores it: the first three groups little-endian, the last eight bytes in
         * their written order.
         */
        fun guidBytes(uuid: UUID): ByteArray {
            val b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            val high = uuid.mostSignificantBits
            b.putInt((high ushr 32).toInt()).putShort((high ushr 16).toShort()).putShort(high.toShort())
            b.order(ByteOrder.BIG_ENDIAN).putLong(uuid.leastSignificantBits)
            return b.array()
        }

        internal fun uuid(bytes: ByteArray, at: Int): UUID {
            val b = ByteBuffer.wrap(bytes, at, 16).order(ByteOrder.LITTLE_ENDIAN)
            val high = (b.int.toLong() shl 32) or
                ((b.short.toLong() and 0xFFFF) shl 16) or (b.short.toLong() and 0xFFFF)
            return UUID(high, b.order(ByteOrder.BIG_ENDIAN).long)
        }

        /** The entry at an offset of an entry array; null when its type GUID is zero (unused). */
        internal fun read(bytes: ByteArray, at: Int): GptPartition? {
            val type = uuid(bytes, at)
            if (type.mostSignificantBits == 0L && type.leastSignificantBits == 0L) return null
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val first = b.getLong(at + 32)
            val name = String(bytes, at + 56, 72, Charsets.UTF_16LE).substringBefore('\u0000')
            return GptPartition(
                GptType(type), uuid(bytes, at + 16), first, b.getLong(at + 40) - first + 1,
                b.getLong(at + 48), name,
            )
        }
    }
}
