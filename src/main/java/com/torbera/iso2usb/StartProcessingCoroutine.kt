/*
 * Starts a drive write after the coin charge has been settled. If no coins were spent, it drops
 * the pending entry and shows a dialog that leads to the get-coins screen. Otherwise it updates
 * the burn button, reads the cluster size and boot choice from the fragment's spinners, and passes
 * them to ImageWriter.write together with the constructor options and app state. An exception from
 * the write is undone through ClearCacheCoroutine.
 */
package com.torbera.iso2usb

import androidx.core.content.edit
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import filesystem.FileSystemType
import iso.IsoImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import writer.ImageWriter

class StartProcessingCoroutine(
    private val fragment: IsoBurnerFragment,
    private val isGPT: Boolean,
    private val fileSystem: FileSystemType,
    private val isIsoMode: Boolean,
    private val speedMode: Boolean,
    private val split: Boolean,
    private val image: IsoImage?,
    private val requiredCoins: Int,
) {
    suspend operator fun invoke(coinsSpent: Boolean) {
        // When the charge failed, the pending marker is removed and nothing is written.
        if (!coinsSpent) {
            CommonUtils.prefs().edit {
                remove(CoinManager.pendingCoinsKey())
            }
            // The positive action returns the user to the main activity's get-coins screen.
            CommonUtils.showDialog(
                CommonUtils.getString(R.string.error),
                fragment.getString(
                    R.string.you_don_t_have_enough_coins_to_start_processing_required_coins,
                    requiredCoins
                ),
                fragment.getString(R.string.get_coins),
                CommonUtils.getString(R.string.close),
                { ReturnToMainActivityCoroutine()() },
            )
            return
        }

        // This runs on the main dispatcher before any write starts.
        withContext(Dispatchers.Main) {
            enableBurnButtonCoroutine(fragment)
        }

        // Falls back to 0 when the cluster size selection can't be read
        val selectedCluster = try {
            // A bad position throws and gives 0. For example, -1 means nothing is selected.
            fragment.clusterSizeValues[fragment.spinnerClusterSize.selectedItemPosition]
        } catch (e: Exception) {
            0
        }

        try {
            // Boot selection position 0 is non-bootable: the drive is only formatted.
            val nonBootable =
                fragment.spinnerBootSelection.selectedItemPosition == 0

            ImageWriter.write(
                isGPT,
                fileSystem,
                selectedCluster,
                isIsoMode,
                speedMode,
                nonBootable,
                split,
                image,
                fragment.appState.isoFile.value,
                fragment.appState.isoFileSystem.value,
                fragment.appState.processing,
                { FlowCollectorCoroutine(fragment)(it) }
            )
        } catch (_: Exception) {
            // Only exceptions thrown by write reach this point. Processing is then reset and the
            // coins are added back.
            withContext(Dispatchers.Main) {
                ClearCacheCoroutine(fragment, requiredCoins)()
            }
        }
    }
}
