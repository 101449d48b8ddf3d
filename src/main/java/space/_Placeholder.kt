// PLACEHOLDER (to be replaced by the image reader's real files; delete this file then)
package space

import iso.IsoImage

object SpaceCalculator { fun calculateRequiredSpace(sizes: List<Long>, image: IsoImage): Long = TODO("issue 4") }
