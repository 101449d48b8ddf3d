package com.torbera.iso2usb

import androidx.core.content.edit
import burn.BurnSettings
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.IsoImage
import writer.ImageWriter

class StartProcessingCoroutine(
    private val fragment: IsoBurnerFragment,
    private val split: Boolean,
    private val partitionOptions: BurnSettings.PartitionOptions,
    private val regionalOption: Boolean,
    private val win11Tpm: Boolean,
    private val disableBitlocker: Boolean,
    private val image: IsoImage,
    private val requiredCoins: Int,
) {
    suspend operator fun invoke(res: Boolean) {
        // A false result is treated as too few coins: the pending-coins entry is dropped and the
        // user can open the get-coins screen.
        if (!res) {
            CommonUtils.prefs().edit {
                remove(CoinManager.pendingCoinsKey())
            }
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

        // The burn button is updated on the main thread before writing starts.
        withContext(Dispatchers.Main) {
            fragment.enableBurnButtonCoroutine()
        }

        // Falls back to 0 when the cluster size selection can't be read
        val selectedCluster = try {
            // An out-of-range position or non-integer text both throw here.
            val clusterSizeValue = fragment.getClusterSizeValues()
            val selectedValue =
                clusterSizeValue[fragment.spinnerClusterSize.selectedItemPosition]
            selectedValue.toInt()
        } catch (e: Exception) {
            0
        }

        try {
            // Boot selection position 0 selects GPT; any other position does not.
            val useGptPartitionScheme =
                fragment.spinnerBootSelection.selectedItemPosition == 0

            val continueButton = fragment
                .appState
                .progressState
            ImageWriter.write(
                split,
                partitionOptions,
                selectedCluster,
                regionalOption,
                win11Tpm,
                useGptPartitionScheme,
                disableBitlocker,
                image,
                fragment.appState.targetDrive.value,
                fragment.appState.imageOptions.value,
                continueButton,
                { FlowCollectorCoroutine(fragment)(it) }
            )
        } catch (_: Exception) {
            // Any exception from the writer refunds the required coins on the main thread.
            withContext(Dispatchers.Main) {
                ClearCacheCoroutine(fragment, requiredCoins)()
            }
        }
    }
}
