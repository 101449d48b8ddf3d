/*
 * calculateRequiredSpace rounds each file up to whole 4 KiB clusters: 0 needs 0, 1 and 4096 need
 * 4096, 4097 needs 8192, and 5 GiB is already a multiple.
 */
package space

import iso.IsoImage
import org.junit.Assert.assertEquals
import org.junit.Test

class SpaceCalculatorTest {
    @Test
    fun eachFileTakesWhole4KiBClusters() {
        assertEquals(0L + 4096 + 4096 + 8192 + (5L shl 30), SpaceCalculator.calculateRequiredSpace(listOf(0, 1, 4096, 4097, 5L shl 30), IsoImage()))
    }
}
