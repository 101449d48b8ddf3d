package ui

import blockdevice.BlockDevice
import partition.Partition
import partition.PartitionTable

/**
 * The drive that is open now: its block device, partition table and partitions.
 */
object BurnStateHolder {
    class BurnState {
        @Volatile
        var blockDevice: BlockDevice? = null
        var table: PartitionTable? = null
        var partitions: List<Partition>? = mutableListOf()
    }

    private val state = BurnState()

    fun state(): BurnState = state
}
