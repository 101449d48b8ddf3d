package partition

/** One entry of a partition table: its first sector and its length in sectors. */
interface Partition {
    fun start(): Long
    val blocks: Long
}
