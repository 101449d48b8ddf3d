// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package formatter

import blockdevice.BlockDevice

object ExtFormatter { fun format(device: BlockDevice, label: String, gpt: Boolean): Boolean = TODO("issue 3") }
