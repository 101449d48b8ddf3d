package space

import iso.IsoImage

/** The space on the drive that extracting an image's files takes. */
object SpaceCalculator {
    private const val CLUSTER = 4096L

    /**
     * Each file takes whole 4 KiB clusters: 1 byte takes 4096, 4097 bytes take 8192, an empty
     * file none. [sizes] are the file sizes updateSpeedModeAndSpace() collects from the image.
     */
    fun calculateRequiredSpace(sizes: List<Long>, image: IsoImage): Long =
        sizes.sumOf { (it + CLUSTER - 1) / CLUSTER * CLUSTER }
}
