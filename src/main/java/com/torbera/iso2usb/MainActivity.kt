package com.torbera.iso2usb

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.torbera.commons.Billing
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.MyMainActivity
import com.torbera.commons.ToastUtils
import com.torbera.commons.USB
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The app's one screen: the burner form and the coins.
 */
class MainActivity : MyMainActivity() {
    lateinit var coinsLayout: View
    // Burns post their notifications only with this grant (Android 13 on); refused, they still run.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        coinsLayout = findViewById(R.id.coinsLayout)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, IsoBurnerFragment())
                .commit()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // A drive left attached after Back closed it is opened again.
        USB.refresh()
        MainScope().launch { CoinsLayoutCoroutine(this@MainActivity) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                MainScope().launch { handleBackPressedCoroutine(this@MainActivity) }
            }
        })
    }

    /** The top screen may refuse Back while it works; otherwise the drive is closed and we leave. */
    suspend fun handleBackPressedAfterDelay() {
        safeViewDelayCoroutine()
        LastFragmentCoroutine(this)
        if (USB.getDevice() == null) finish()
    }

    fun updateCoins() {
        findViewById<TextView>(R.id.tvCoins).text = CoinManager.getCoins().toString()
    }

    fun showCoinsDialog() {
        AlertDialog.Builder(this, R.style.MyDialogTheme)
            .setTitle(CommonUtils.getString(R.string.coins))
            .setMessage(CommonUtils.getFormattedString(R.string.your_coins, CoinManager.getCoins()))
            .setPositiveButton(CommonUtils.getString(R.string.get_coins)) { _, _ -> openGetCoins() }
            .setNegativeButton(CommonUtils.getString(R.string.close), null)
            .show()
    }

    /** Buying coins goes through billing; on a purchase the balance shown is refreshed. */
    fun openGetCoins() {
        Billing.purchaseCoins { paid ->
            if (paid) updateCoins() else ToastUtils.show(CommonUtils.getString(R.string.purchase_not_completed))
        }
    }
}
