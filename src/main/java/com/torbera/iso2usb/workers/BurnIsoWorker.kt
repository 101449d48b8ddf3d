/*
 * Runs a USB burn as a WorkManager foreground job. It takes the pending request from
 * MyApplication.burnRequest and the drive from BurnStateHolder, then does one of two things: it
 * runs the request's prepared job, or it partitions and formats the drive, writes MBR boot code,
 * re-detects the partition table, identifies the new file system from its boot sector and hands it
 * to BurnIso.burn. Progress flows through a ProgressCallback built from this worker and a shared
 * stop flag, while an ongoing notification and BurnProgressDialog show status. Every outcome ends
 * in showResultNotification, which posts the result and removes the ongoing notification. When the
 * work is stopped, onStopped raises BurnIso.stopRequested and cancels the file system that doWork
 * stored.
 */
package com.torbera.iso2usb.workers

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import blockdevice.PartitionDevice
import bootsector.ExfatSignature
import bootsector.Fat16Signature
import bootsector.Fat32Signature
import bootsector.FatSignatures
import bootsector.FsNames
import bootsector.MbrWriter
import bootsector.NtfsSignature
import burn.BurnIso
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.CommonUtils
import com.torbera.commons.MyMainActivity
import com.torbera.filesystems.fs.ext.Ext
import com.torbera.filesystems.fs.ext.ExtFileSystem
import com.torbera.filesystems.fs.fat.FatFileSystem
import com.torbera.filesystems.fs.ntfs3g.Ntfs
import com.torbera.filesystems.fs.ntfs3g.NtfsFileSystem
import com.torbera.iso2usb.MyApplication
import com.torbera.iso2usb.R
import compat.NotificationChannels
import filesystem.FileSystem
import filesystem.FileSystemType
import filesystem.OperationResult
import format.DiskFormatter
import formatter.ExtFormatter
import java.util.UUID
import kotlin.jvm.internal.Ref
import mbrcode.BootTypeMbrCode
import mbrcode.DefaultMbrCode
import mbrcode.EfiMbrCode
import mbrcode.GptMbrCode
import mbrcode.GrubMbrCode
import mbrcode.LegacyMbrCode
import mbrcode.StandardMbrCode
import mbrcode.SyslinuxMbrCode
import model.ProgressCallback
import partition.GptPartition
import partition.GptTable
import partition.GptType
import partition.MbrPartition
import partition.MbrTable
import partition.MbrType
import partition.PartitionTable
import ui.Ads
import ui.BurnProgressDialog
import ui.BurnStateHolder

/**
 * Worker whose doWork holds the whole burn; the lint suppression covers notify calls that are
 * guarded by canPostNotifications rather than by a direct permission check.
 */
@SuppressLint("MissingPermission")
class BurnIsoWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {

    /**
     * Set by doWork only after the formatted partition is identified, so onStopped can cancel it;
     * before that it is null and the cancel call is skipped.
     */
    var fileSystem: FileSystem? = null
    /**
     * Assigned at the start of doWork and reused when the ongoing notification's text changes to
     * the preparing message; reading it before doWork would throw.
     */
    lateinit var notificationBuilder: NotificationCompat.Builder
    val progressDialog = BurnProgressDialog.instance
    /**
     * Id of the ongoing foreground notification; result notifications use id 2 so that cancelling
     * this one leaves the result visible.
     */
    val notificationId = 1
    val channelId: String = applicationContext.getString(R.string.notif_channel_id)
    val notificationManagerCompat: NotificationManagerCompat = NotificationManagerCompat.from(applicationContext)
    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Evaluated once at construction: below API 33 it is always true, and from API 33 on it
     * reflects the POST_NOTIFICATIONS grant at that moment.
     */
    val canPostNotifications: Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Reports the end of a burn: it posts a result notification and shows a dialog unless stopped,
     * and in every case dismisses the progress dialog and removes the ongoing notification.
     */
    fun showResultNotification(
        messagePrefix: String,
        success: Boolean,
        stopped: Boolean,
    ) {
        // Dismissed first, so a stopped or failed run never leaves the progress dialog on screen.
        progressDialog.dismiss()
        val manager = notificationManager
        // A stopped run gets no result notification and no dialog; only the dismiss above and the
        // cancel at the end apply.
        if (!stopped) {
            val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            // The title follows the same uefi choice doWork makes for the ongoing notification, so
            // both carry the same heading.
            val uefi = MyApplication.burnRequest?.uefi == true
            notificationBuilder.setContentTitle(
                applicationContext.getString(
                    if (uefi) R.string.completed_rd else R.string.completed
                )
            )
            if (success) {
                val emojis = arrayListOf(
                    "\uD83D\uDE00",
                    "\uD83D\uDE09",
                    "\uD83D\uDE0A",
                    "\uD83D\uDE18"
                )
                // The index comes from 0 until 4, so one of the four entries is picked at random
                // each time.
                val fullText =
                    messagePrefix + " " + applicationContext.getString(R.string.successfully) + " " + emojis[(0 until emojis.size).random()]
                notificationBuilder.setContentText(fullText)
            } else {
                val errorText =
                    messagePrefix + " " + applicationContext.getString(R.string.error)
                notificationBuilder.setContentText(errorText)
            }
            notificationBuilder.setSmallIcon(R.drawable.outline_save_24)
            notificationBuilder.setContentIntent(null)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
            notificationBuilder.setAutoCancel(true)
            if (canPostNotifications) {
                // Posted under id 2, not notificationId, so the cancel at the end of this method
                // does not remove it.
                manager.notify(2, notificationBuilder.build())
            }
        }
        // The dialog text is built separately from the notification text and may end with a
        // different random emoji.
        if (success && !stopped) {
            val emojis = arrayListOf(
                "\uD83D\uDE00",
                "\uD83D\uDE09",
                "\uD83D\uDE0A",
                "\uD83D\uDE18"
            )
            val emoji = emojis[(0 until emojis.size).random()]
            CommonUtils.showDialog(
                applicationContext.getString(R.string.done),
                messagePrefix + " " + applicationContext.getString(R.string.successfully) + " " + emoji,
                applicationContext.getString(R.string.ok)
            )
        } else if (!stopped) {
            CommonUtils.showDialog(
                applicationContext.getString(R.string.process_error),
                applicationContext.getString(R.string.burning_failed),
                applicationContext.getString(R.string.ok)
            )
        }
        // Removes the ongoing notification that doWork started, whatever the outcome.
        manager.cancel(notificationId)
    }

    /**
     * Runs the whole burn on the worker thread and returns success only when burnIso ends true,
     * which includes a stopped run in the formatting path.
     */
    override fun doWork(): Result {
        val sdkInt = Build.VERSION.SDK_INT
        // Notification channels exist only from Android O, so the channel is created there before
        // any notification is built.
        if (sdkInt >= Build.VERSION_CODES.O) {
            val channel = NotificationChannels.create(channelId, channelId)
            notificationManager.createNotificationChannel(channel)
        }
        val mBurnRequest = MyApplication.burnRequest
        val builder = NotificationCompat.Builder(applicationContext, channelId)
        builder.setContentIntent(null)
        builder.setOnlyAlertOnce(true)
        val uefi = mBurnRequest?.uefi == true
        builder.setContentTitle(
            applicationContext.getString(
                if (uefi) R.string.completed_rd else R.string.completed
            )
        )
        builder.setTicker(channelId)
        builder.setContentText(applicationContext.getString(R.string.burning_progress))
        builder.setSmallIcon(R.drawable.outline_save_24)
        builder.setOngoing(true)
        notificationBuilder = builder
        // From Q on, the foreground service type must be given; the connected-device type is used
        // here, and older versions receive 0.
        val foregroundInfo = ForegroundInfo(
            notificationId,
            builder.build(),
            if (sdkInt >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        )
        // The burn does not continue until the worker is in the foreground; the loop polls every
        // 100 ms and ignores interruptions.
        val future = setForegroundAsync(foregroundInfo)
        while (!future.isDone) {
            try {
                Thread.sleep(100L)
            } catch (e: Exception) {
            }
        }
        // Result of the burn; it stays false on every early error path, so the worker reports
        // failure there.
        var burnIso = false
        // Shared with ProgressCallback so the callback and this method see the same stop state.
        val stopped = Ref.BooleanRef()
        val request = MyApplication.burnRequest
        val bd = BurnStateHolder.state().blockDevice
        // Without a device, a request or a source (or job) there is nothing to burn. The error is
        // reported and the worker returns failure.
        if (bd == null || request == null || (request.source == null && request.job == null)) {
            val errorText = applicationContext.getString(R.string.error_burning)
            showResultNotification(errorText, false, false)
        } else if (request.job != null) {
            // ISO mode's copy or a non-bootable format, reported as a burn is. A Stop (which the
            // copy sees between its writes) counts as a stop however the job ended.
            burnIso = try {
                request.job.invoke(ProgressCallback(this, stopped))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                false
            }
            stopped.element = BurnIso.stopRequested
            showResultNotification(applicationContext.getString(R.string.burning_iso), burnIso, stopped.element)
        } else {
            // Reached only when job is null, so by the first check request.source is non-null, and
            // the later source!! cannot throw.
            notificationBuilder.setContentText(applicationContext.getString(R.string.preparing))
            if (canPostNotifications) {
                notificationManagerCompat.notify(notificationId, notificationBuilder.build())
            }
            progressDialog.setTexts(
                applicationContext.getString(R.string.formating),
                applicationContext.getString(R.string.removing_important_data)
            )
            // Needs a live main activity; if MyMainActivity.getInstance() returns null, the !!
            // throws before any formatting starts.
            progressDialog.show(
                MyMainActivity.getInstance()!!.supportFragmentManager,
                applicationContext.getString(R.string.burn_dialog_tag)
            )

            val application = MyApplication.instance
            val device = BurnStateHolder.state().blockDevice!!
            val fileSystemType = request.fileSystemType
            // A missing config gives an empty label, which the NTFS and ext branches replace with
            // "Volume Label".
            val label = request.config?.label() ?: ""
            val gpt = request.gpt
            val uefiBoot = request.uefi
            // Partition and format the drive with the requested file system
            val fsApplied: Boolean = when (fileSystemType.ordinal) {
                // The when switches on the enum ordinal, so reordering FileSystemType changes
                // which formatter each type gets; ordinals 0 to 3 are always formatted without
                // UEFI support, and 4 is the only DiskFormatter case that passes uefiBoot.
                0, 1, 2, 3 -> DiskFormatter.format(application, device, label, gpt, fileSystemType, false)
                4 -> DiskFormatter.format(application, device, label, gpt, fileSystemType, uefiBoot)
                // NTFS is partitioned here rather than in DiskFormatter: a GPT or MBR table is
                // chosen, optionally with a UEFI boot image partition, and then the data partition
                // is formatted through Ntfs.
                5 -> {
                    val partitionDevice: PartitionDevice
                    if (gpt) {
                        if (uefiBoot) {
                            // The whole image is loaded into memory; its size in 512-byte sectors
                            // fixes the size of the UEFI partition and shrinks the data partition
                            // by the same amount.
                            val uefiImage = application.assets.open("uefi/uefi-ntfs.img").use { it.readBytes() }
                            val type = GptType.MICROSOFT_BASIC_DATA_PARTITION
                            // For 1,000,000 sectors and a 2048-sector image, the data partition
                            // spans 2048 to 995,903 (993,856 sectors), and the UEFI partition then
                            // occupies 995,904 to 997,951.
                            val dataPartition = GptPartition(
                                type,
                                UUID.randomUUID(),
                                2048L,
                                device.blocks - uefiImage.size / 512 - 4096,
                                0L,
                                label
                            )
                            val uefiStart = device.blocks - uefiImage.size / 512 - 2048
                            val uefiPartition = GptPartition(
                                type,
                                UUID.randomUUID(),
                                uefiStart,
                                uefiImage.size / 512L,
                                -8070450532247928832L,
                                label
                            )
                            GptTable(mutableListOf(dataPartition, uefiPartition)).write(device)
                            // The image is written only after the table, into the sectors the
                            // second partition reserves right after the data partition, before the
                            // last 2048 sectors, where GPT keeps its backup table.
                            device.writeBlocks(uefiStart, uefiImage, 0, uefiImage.size)
                            // Formatting targets only the data partition through a PartitionDevice
                            // view that starts at sector 2048.
                            partitionDevice = PartitionDevice(device, 2048L, dataPartition.blocks)
                        } else {
                            // Without UEFI, 4096 sectors are held back: 2048 before the partition
                            // and 2048 at the end. On 1,000,000 sectors the partition spans 2048
                            // to 997,951.
                            val dataPartition = GptPartition(
                                GptType.MICROSOFT_BASIC_DATA_PARTITION,
                                UUID.randomUUID(),
                                2048L,
                                device.blocks - 4096,
                                0L,
                                label
                            )
                            GptTable(mutableListOf(dataPartition)).write(device)
                            partitionDevice = PartitionDevice(device, 2048L, dataPartition.blocks)
                        }
                    } else if (uefiBoot) {
                        val uefiImage = application.assets.open("uefi/uefi-ntfs.img").use { it.readBytes() }
                        val dataStart = MbrPartition.chs(2048L)
                        // Unlike the GPT layout, the MBR data partition ends 2048 sectors before
                        // the UEFI image. With 1,000,000 sectors and a 2048-sector image, data
                        // covers 2048 to 995,903, and sectors 995,904 to 997,951 are left unused.
                        val dataEnd = MbrPartition.chs(device.blocks - uefiImage.size / 512 - 4096)
                        val dataSectors = device.blocks - 4096 - uefiImage.size / 512
                        // A status byte of -128 is 0x80, the standard MBR mark for the active boot
                        // partition; the UEFI entry below uses 0, so it is not active.
                        val dataPartition = MbrPartition(
                            (-128).toByte(),
                            dataStart,
                            MbrType.NTFS,
                            dataEnd,
                            2048L,
                            dataSectors
                        )
                        val uefiStartChs = MbrPartition.chs(device.blocks - uefiImage.size / 512)
                        val uefiEndChs = MbrPartition.chs(device.blocks)
                        // The UEFI partition runs to the last sector, so in the example it covers
                        // 997,952 to 999,999.
                        val uefiStart = device.blocks - uefiImage.size / 512
                        val uefiSectors = (uefiImage.size / 512).toLong()
                        val uefiPartition = MbrPartition(
                            0.toByte(),
                            uefiStartChs,
                            MbrType.EFI_FAT,
                            uefiEndChs,
                            uefiStart,
                            uefiSectors
                        )
                        MbrTable(mutableListOf(dataPartition, uefiPartition), 1).write(device)
                        // The image is written straight into the sectors the second MBR entry
                        // describes, after the table itself is written.
                        device.writeBlocks(uefiStart, uefiImage, 0, uefiImage.size)
                        partitionDevice = PartitionDevice(device, 2048L, dataSectors)
                    } else {
                        val dataStart = MbrPartition.chs(2048L)
                        val dataEnd = MbrPartition.chs(device.blocks - 4096)
                        val dataSectors = device.blocks - 4096
                        val dataPartition = MbrPartition(
                            (-128).toByte(),
                            dataStart,
                            MbrType.NTFS,
                            dataEnd,
                            2048L,
                            dataSectors
                        )
                        MbrTable(mutableListOf(dataPartition), 1).write(device)
                        partitionDevice = PartitionDevice(device, 2048L, dataSectors)
                    }
                    // Unmounting first makes attach start from an unmounted state; the second
                    // unmount releases the partition before the later detection reads it.
                    Ntfs.unmount()
                    Ntfs.attach(partitionDevice)
                    val result = Ntfs.format(if (label.length == 0) "Volume Label" else label)
                    Ntfs.unmount()
                    result
                }
                // Ordinals 6 and 7 go to ExtFormatter, while 8 and 9 partition here and call
                // Ext.format with 2 and 3.
                6, 7 -> ExtFormatter.format(device, label, gpt)
                8 -> {
                    val partitionDevice: PartitionDevice
                    if (gpt) {
                        val dataPartition = GptPartition(
                            GptType.LINUX_FILESYSTEM_DATA,
                            UUID.randomUUID(),
                            2048L,
                            device.blocks - 4096,
                            0L,
                            label
                        )
                        GptTable(mutableListOf(dataPartition)).write(device)
                        partitionDevice = PartitionDevice(device, 2048L, dataPartition.blocks)
                    } else {
                        val dataStart = MbrPartition.chs(2048L)
                        val dataEnd = MbrPartition.chs(device.blocks - 4096)
                        val dataSectors = device.blocks - 4096
                        val dataPartition = MbrPartition(
                            (-128).toByte(),
                            dataStart,
                            MbrType.LINUXNATIVE,
                            dataEnd,
                            2048L,
                            dataSectors
                        )
                        dataPartition.validate()
                        MbrTable(mutableListOf(dataPartition), 1).write(device)
                        partitionDevice = PartitionDevice(device, 2048L, dataSectors)
                    }
                    Ext.umount()
                    // If attach fails, the branch yields false without formatting, and the shared
                    // failure path reports the error after the boot code is written.
                    if (!Ext.attach(partitionDevice)) {
                        false
                    } else {
                        // The first argument is 2 here and 3 in the next branch; the two branches
                        // otherwise differ only in the validate call on their MBR entry.
                        val result = Ext.format(2, if (label.length == 0) "Volume Label" else label)
                        Ext.umount()
                        result
                    }
                }
                9 -> {
                    val partitionDevice: PartitionDevice
                    if (gpt) {
                        val dataPartition = GptPartition(
                            GptType.LINUX_FILESYSTEM_DATA,
                            UUID.randomUUID(),
                            2048L,
                            device.blocks - 4096,
                            0L,
                            label
                        )
                        GptTable(mutableListOf(dataPartition)).write(device)
                        partitionDevice = PartitionDevice(device, 2048L, dataPartition.blocks)
                    } else {
                        val dataStart = MbrPartition.chs(2048L)
                        val dataEnd = MbrPartition.chs(device.blocks - 4096)
                        val dataSectors = device.blocks - 4096
                        val dataPartition = MbrPartition(
                            (-128).toByte(),
                            dataStart,
                            MbrType.LINUXNATIVE,
                            dataEnd,
                            2048L,
                            dataSectors
                        )
                        MbrTable(mutableListOf(dataPartition), 1).write(device)
                        partitionDevice = PartitionDevice(device, 2048L, dataSectors)
                    }
                    Ext.umount()
                    if (!Ext.attach(partitionDevice)) {
                        false
                    } else {
                        val result = Ext.format(3, if (label.length == 0) "Volume Label" else label)
                        Ext.umount()
                        result
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }

            if (!gpt) {
                // Random MBR disk signature
                val volumeId = UUID.randomUUID()
                // The GUID is converted to bytes, and its first four bytes become the disk
                // signature at offset 440, where MBR keeps that 4-byte value.
                val volumeIdBytes = GptPartition.guidBytes(volumeId)
                val serial = volumeIdBytes.copyOfRange(0, 4)
                device.write(440L, serial)
                // All 16 GUID bytes are also written at offset 384; nothing here reads them back.
                device.write(384L, volumeIdBytes)
            }
            // Pick the MBR boot code matching the image's boot setup
            if (request.gpt) {
                // The boot code goes to offset 0 of the whole drive, not of a partition, and
                // MbrWriter.finish runs after each write in every branch.
                val dev = BurnStateHolder.state().blockDevice!!
                dev.write(0L, GptMbrCode.code)
                MbrWriter.finish(dev)
            } else {
                val config = request.config
                // Branches are tried in order, and the first match picks the code. A config that
                // uses DOS boot, is Windows, uses legacy boot or has extras gets LegacyMbrCode
                // only when usesLegacyBoot is set, and DefaultMbrCode otherwise.
                if (config != null && (config.usesDosBoot || config.isWindows() || config.usesLegacyBoot || !config.extras.isEmpty())) {
                    val currentConfig = request.config
                    val dev = BurnStateHolder.state().blockDevice!!
                    val code = if (currentConfig != null && currentConfig.usesLegacyBoot) {
                        LegacyMbrCode.code
                    } else {
                        DefaultMbrCode.code
                    }
                    dev.write(0L, code)
                    MbrWriter.finish(dev)
                } else {
                    val bootConfig = request.config
                    // After that come a non-zero bootType, then UEFI bootability. A config that
                    // fits neither passes on to the loader checks below.
                    if (bootConfig != null && bootConfig.bootType != 0) {
                        val dev = BurnStateHolder.state().blockDevice!!
                        dev.write(0L, BootTypeMbrCode.code)
                        MbrWriter.finish(dev)
                    } else if (bootConfig != null && bootConfig.isUefiBootable()) {
                        val dev = BurnStateHolder.state().blockDevice!!
                        dev.write(0L, EfiMbrCode.code)
                        MbrWriter.finish(dev)
                    } else {
                        val loaderConfig = request.config
                        // For example, a config with only usesSyslinux set fails every earlier
                        // test (bootType 0, not UEFI bootable, no DOS, Windows, legacy or extras)
                        // and gets SyslinuxMbrCode.
                        if (loaderConfig != null && loaderConfig.usesSyslinux) {
                            val dev = BurnStateHolder.state().blockDevice!!
                            dev.write(0L, SyslinuxMbrCode.code)
                            MbrWriter.finish(dev)
                        } else if (loaderConfig != null && loaderConfig.hasMbrBoot()) {
                            val dev = BurnStateHolder.state().blockDevice!!
                            dev.write(0L, StandardMbrCode.code)
                            MbrWriter.finish(dev)
                        } else {
                            val lastConfig = request.config
                            if (lastConfig != null && lastConfig.usesGrub) {
                                val dev = BurnStateHolder.state().blockDevice!!
                                dev.write(0L, GrubMbrCode.code)
                                MbrWriter.finish(dev)
                            } else if (lastConfig != null && !lastConfig.usesLegacyBoot && !lastConfig.extras.isEmpty()) {
                                val dev = BurnStateHolder.state().blockDevice!!
                                dev.write(0L, LegacyMbrCode.code)
                                MbrWriter.finish(dev)
                            } else {
                                // A null config skips every named branch and ends here with
                                // DefaultMbrCode.
                                val dev = BurnStateHolder.state().blockDevice!!
                                dev.write(0L, DefaultMbrCode.code)
                                MbrWriter.finish(dev)
                            }
                        }
                    }
                }
            }


            // fsApplied is checked only now, so the boot code above is written even when
            // formatting failed.
            if (!fsApplied) {
                val errorText = applicationContext.getString(R.string.error_burning)
                showResultNotification(errorText, false, false)
            } else {
                // Re-read the partition table that was just written
                val burnState = BurnStateHolder.state()
                // Table and partitions are cleared before detection, so a failed detect leaves an
                // empty list instead of the layout from before the burn.
                if (burnState.blockDevice != null) {
                    burnState.table = null
                    burnState.partitions = mutableListOf()
                    val table = PartitionTable.detect(burnState.blockDevice!!)
                    burnState.table = table
                    if (table != null) {
                        // Entries starting at sector 0 are dropped; everything after this uses
                        // only the first remaining entry.
                        burnState.partitions = table.partitions().filter { it.start() > 0L }
                    }
                }
                val partitions = BurnStateHolder.state().partitions
                if (partitions == null || partitions.isEmpty()) {
                    val errorText = applicationContext.getString(R.string.error_burning)
                    showResultNotification(errorText, false, false)
                } else {
                    val dev = BurnStateHolder.state().blockDevice!!
                    // A view over the first detected partition, from its start sector for its
                    // length, which all signature checks below read.
                    val pe = PartitionDevice(
                        dev,
                        BurnStateHolder.state().partitions!![0].start(),
                        BurnStateHolder.state().partitions!![0].blocks
                    )
                    // Identify the file system by its boot sector signature
                    val fatSignature = FatSignatures.fat
                    val fat12Signature = FatSignatures.fat12
                    val fat16Signature = Fat16Signature.signature
                    val fat32Signature = Fat32Signature.signature
                    val exfatSignature = ExfatSignature.signature
                    val ntfsSignature = NtfsSignature.signature
                    // Checks run in order, and the first match wins: the FAT family type strings
                    // are compared at offset 54, FAT32 at offset 82, and exFAT and NTFS at offset
                    // 3, where those boot sectors keep their OEM name.
                    val identified: FileSystem? = if (pe.matches(54L, fatSignature, 0, fatSignature.size)) {
                        FatFileSystem(pe, FileSystemType.FAT)
                    } else if (pe.matches(54L, fat12Signature, 0, fat12Signature.size)) {
                        FatFileSystem(pe, FileSystemType.FAT12)
                    } else if (pe.matches(54L, fat16Signature, 0, fat16Signature.size)) {
                        FatFileSystem(pe, FileSystemType.FAT16)
                    } else if (pe.matches(82L, fat32Signature, 0, fat32Signature.size)) {
                        FatFileSystem(pe, FileSystemType.FAT32)
                    } else if (pe.matches(3L, exfatSignature, 0, exfatSignature.size)) {
                        FatFileSystem(pe, FileSystemType.EXFAT)
                    } else if (pe.matches(3L, ntfsSignature, 0, ntfsSignature.size)) {
                        val ntfsFileSystem = NtfsFileSystem()
                        ntfsFileSystem.blockDevice = pe
                        ntfsFileSystem.label = ""
                        ntfsFileSystem
                    } else {
                        val names = FsNames.names
                        // If no boot-sector signature matches, FsNames.read is called again for
                        // each comparison, in order against the first four names, and unmatched
                        // data ends in null.
                        if (FsNames.read(pe) == names[0]) {
                            ExtFileSystem(pe, FileSystemType.EXT)
                        } else if (FsNames.read(pe) == names[1]) {
                            ExtFileSystem(pe, FileSystemType.EXT2)
                        } else if (FsNames.read(pe) == names[2]) {
                            ExtFileSystem(pe, FileSystemType.EXT3)
                        } else if (FsNames.read(pe) == names[3]) {
                            ExtFileSystem(pe, FileSystemType.EXT4)
                        } else {
                            null
                        }
                    }
                    // Stored before the burn starts, so a stop arriving during BurnIso.burn can
                    // cancel this file system.
                    fileSystem = identified
                    if (identified == null) {
                        val errorText = applicationContext.getString(R.string.error_burning)
                        showResultNotification(errorText, false, false)
                    } else if (identified.check().status == OperationResult.OK) {
                        try {
                            // A null config makes config!! throw here, and the catch below reports
                            // that as a failed burn.
                            burnIso = BurnIso.burn(
                                MyApplication.instance,
                                request.source!!,
                                fileSystem!!,
                                request.config!!,
                                request.uefi,
                                ProgressCallback(this, stopped),
                            )
                            // A block device that vanished during the burn is treated as a stop,
                            // so no success or error dialog is shown.
                            if (BurnStateHolder.state().blockDevice == null) {
                                stopped.element = true
                            }
                            val resultText = applicationContext.getString(R.string.burning_iso)
                            showResultNotification(resultText, burnIso, stopped.element)
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            val resultText = applicationContext.getString(R.string.burning_iso)
                            showResultNotification(resultText, false, stopped.element)
                        }
                        // A stop turns burnIso true, so the worker returns success rather than
                        // failure, and Ads.show(1) runs.
                        if (stopped.element) {
                            burnIso = true
                            Ads.show(1)
                        }
                    } else {
                        val errorText = applicationContext.getString(R.string.error_burning)
                        showResultNotification(errorText, false, false)
                    }
                }
            }
        }
        // In the job path, a stop reported by the job still returns failure unless the job itself
        // returned true.
        return if (burnIso) Result.success() else Result.failure()
    }

    /**
     * Called when the work is stopped; each step is wrapped so that an exception is recorded
     * instead of thrown.
     */
    override fun onStopped() {
        try {
            // Raised first, so both the job path and BurnIso.burn see the stop request before the
            // file system is cancelled.
            BurnIso.stopRequested = true
            fileSystem?.cancel()
            // Cancels the unique work named "burning_iso", so a queued run under that name does
            // not start afterwards.
            WorkManager.getInstance(applicationContext).cancelUniqueWork("burning_iso")
            super.onStopped()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
