package com.torbera.commons

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import blockdevice.BlockDevice
import massstorage.UsbMassStorage
import partition.PartitionTable
import ui.BurnStateHolder

/**
 * The USB drive: learns of mass-storage devices from Android's UsbManager, opens the first one and
 * keeps it in BurnStateHolder with its partition table.
 */
object USB {
    private const val ACTION_USB_PERMISSION = "com.torbera.iso2usb.USB_PERMISSION"
    private val connected = MutableLiveData(false)
    private lateinit var context: Context

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }

    /** Starts watching: attach, detach and permission broadcasts, and the devices already there. */
    fun start(context: Context) {
        this.context = context.applicationContext
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        refresh()
    }

    /** Opens the first mass-storage device that is attached, or closes the drive when none is. */
    fun refresh() {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = manager.deviceList.values.firstOrNull { isMassStorage(it) }
        if (device == null) {
            close()
            return
        }
        if (getDevice() != null) return
        if (!manager.hasPermission(device)) {
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
            return
        }
        try {
            val blockDevice = UsbMassStorage.open(device)
            val state = BurnStateHolder.state()
            state.blockDevice = blockDevice
            state.table = PartitionTable.detect(blockDevice)
            state.partitions = state.table?.partitions() ?: mutableListOf()
            connected.value = true
        } catch (e: Exception) {
            e.printStackTrace()
            close()
        }
    }

    private fun isMassStorage(device: UsbDevice): Boolean =
        device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE ||
            (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE }

    fun getConnected(): LiveData<Boolean> = connected

    fun getDevice(): BlockDevice? = BurnStateHolder.state().blockDevice

    /** The drive's size in bytes, 0 when none is open. */
    fun getDeviceSize(): Long = getDevice()?.let { it.blocks * it.getSectorSize() } ?: 0L

    /** Closes the drive and reports it gone. */
    fun close() {
        val state = BurnStateHolder.state()
        state.blockDevice?.close()
        state.blockDevice = null
        state.table = null
        state.partitions = mutableListOf()
        connected.value = false
    }
}
