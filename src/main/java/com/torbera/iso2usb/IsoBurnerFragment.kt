/*
 * Drives the screen that writes a disk image, or a DOS or non-bootable format, onto a connected
 * USB device. It binds views, fills the boot, file system, partition table and cluster size
 * spinners, and turns spinner, checkbox and button events into visibility changes and setter calls
 * on the shared appState singleton and the picked IsoImage. Observers registered in onResume react
 * to USB, ISO file, image and processing changes by launching coroutines on MainScope, and
 * onDestroy removes them. updateButtonsAndSections is the central refresh: it picks which sections
 * show for the boot selection, then calls updateStartButtonState. The start button runs
 * readability, space and size checks before handing the chosen options to a warning dialog whose
 * callback runs StartProcessingCoroutine.
 */
package com.torbera.iso2usb

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.divider.MaterialDivider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.BaseFragment
import com.torbera.commons.CommonUtils
import com.torbera.commons.MixButton
import com.torbera.commons.MyApplication
import com.torbera.commons.MyMainActivity
import com.torbera.commons.USB
import com.torbera.commons.WarningDialog
import com.torbera.commons.R as CommonR
import com.torbera.filesystems.windows.WindowsRegion
import filesystem.FileSystemType
import format.DiskFormatter
import iso.IsoImage
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import space.SpaceCalculator
import iso.IsoFile

/**
 * Most methods here read or change bound views, so they depend on onViewCreated having run first.
 */
class IsoBurnerFragment : BaseFragment() {

    /* -------------------- Views -------------------- */
    @Volatile
    lateinit var mainView: ConstraintLayout

    /**
     * Every lateinit view field is assigned in onViewCreated; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    @Volatile
    lateinit var progressView: FragmentContainerView

    @Volatile
    private lateinit var tvTitle: TextView
    @Volatile
    private lateinit var tvFile: TextView
    @Volatile
    private lateinit var tvLabel: TextView
    @Volatile
    private lateinit var tvSize: TextView
    @Volatile
    lateinit var tvPartitionTable: TextView
    @Volatile
    lateinit var tvFileSystem: TextView

    @Volatile
    lateinit var tvIsoFile: TextView
    @Volatile
    lateinit var tvIsoLabel: TextView
    @Volatile
    lateinit var tvIsoSize: TextView

    @Volatile
    lateinit var spinnerFileSystem: Spinner
    @Volatile
    lateinit var spinnerClusterSize: Spinner
    @Volatile
    private lateinit var tvClusterSize: TextView
    @Volatile
    lateinit var spinnerBootSelection: Spinner
    @Volatile
    lateinit var spinnerPartitionTable: Spinner

    @Volatile
    private lateinit var btnPick: MixButton
    @Volatile
    private lateinit var btnStart: MixButton

    /* -------------------- Speed mode + min space -------------------- */
    @Volatile
    lateinit var chkSpeedMode: CheckBox
    @Volatile
    private lateinit var tvMinSpace: TextView

    /* -------------------- Advanced options -------------------- */
    @Volatile
    lateinit var cardAdvancedOptions: CardView
    @Volatile
    private lateinit var headerAdvancedOptions: LinearLayout
    @Volatile
    lateinit var expandableContentAdvanced: LinearLayout
    @Volatile
    private lateinit var ivExpandIconAdvanced: ImageView

    /* -------------------- Split option -------------------- */
    @Volatile
    lateinit var chkSplit: CheckBox
    @Volatile
    private lateinit var tvSplitDescription: TextView

    /* -------------------- Windows Customization -------------------- */
    @Volatile
    lateinit var cardWindowsCustomization: CardView
    @Volatile
    private lateinit var headerWindowsCustomization: LinearLayout
    @Volatile
    lateinit var expandableContent: LinearLayout
    @Volatile
    lateinit var ivExpandIcon: ImageView

    @Volatile
    lateinit var chkWin11TPM: CheckBox
    @Volatile
    lateinit var chkOnlineAccount: CheckBox
    @Volatile
    lateinit var chkLocalAccount: CheckBox
    @Volatile
    lateinit var chkRegionalOption: CheckBox
    @Volatile
    private lateinit var etLocalUsername: EditText
    @Volatile
    lateinit var chkPrivacy: CheckBox
    @Volatile
    lateinit var chkDisableBitlocker: CheckBox

    @Volatile
    lateinit var divider1: MaterialDivider
    @Volatile
    lateinit var spacer1: Space
    @Volatile
    lateinit var spacer2: Space
    @Volatile
    lateinit var spacer3: Space
    @Volatile
    lateinit var spacer4: Space

    /* -------------------- State -------------------- */
    val appState: MyApplication.AppState = MyApplication.AppState.getInstance()
    /**
     * Resolved lazily from the application context, so the color lookup happens on first access
     * rather than when the fragment is constructed.
     */
    val miniTitleColor by lazy {
        ContextCompat.getColor(MyApplication.getInstance(), R.color.miniTitle)
    }
    val colorPrimaryDark by lazy {
        ContextCompat.getColor(
            MyApplication.getInstance(),
            R.color.colorPrimaryDark
        )
    }
    /**
     * Filled in onViewCreated because its first two labels come from string resources. The
     * positions are relied on throughout: 0 non-bootable, 1 disk or ISO, 2 MS-DOS, 3 FreeDOS.
     */
    private var bootOptions: Array<String> = emptyArray()

    /**
     * Entries must equal FileSystemType names, because the start button and
     * updateSpeedModeAndSpace map the selected text back by an exact name match; the split
     * listener also assumes FAT32 sits at position 0 and NTFS at 1.
     */
    private val fileSystemsForImage =
        arrayOf("FAT32", "NTFS")
    /**
     * Used when populateFileSystemSpinner is called with forImage set to false; here position 1 is
     * EXFAT rather than NTFS.
     */
    private val fileSystemsForFormat =
        arrayOf("FAT32", "EXFAT", "NTFS")
    /**
     * Display labels for image mode; the start button reads position 1 as GPT, so the order must
     * stay aligned with partitionTables.
     */
    private var partitionTablesForImage = arrayOf("MBR (Legacy BIOS)", "GPT (UEFI Boot)")
    private var partitionTables: Array<String> = arrayOf("MBR", "GPT")

    /**
     * Holds cluster sizes in the same order as the cluster size spinner's entries, so a spinner
     * position indexes this list; it is refilled only when the device reports more than 2048
     * sectors.
     */
    val clusterSizeValues = mutableListOf<Int>()
    val mutex: Mutex = Mutex()

    /* -------------------- Lifecycle -------------------- */
    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_iso_burner, container, false)
    }

    /**
     * Removes the four observers that observeLiveData adds on every resume; without this they
     * would stay registered after the fragment is destroyed.
     */
    override fun onDestroy() {
        USB.getConnected().removeObserver(liveDataFunctionObserverUsb)
        appState.getIsoFile().removeObserver(liveDataFunctionObserverIso)
        appState.getIsoImage().removeObserver(liveDataFunctionObserverImage)

        appState.getProcessing().removeObserver(liveDataFunctionObserverProcessing)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Observers are registered before checkIsoReadable, so values it clears for an unreadable
        // ISO reach the callbacks.
        observeLiveData()
        checkIsoReadable()
        // The free space of the app cache directory is the figure hasEnoughSpace compares the
        // speed mode requirement against. It is refreshed before updateButtonsAndSections so that
        // method uses a current number.
        appState.setFreeSpace(MyApplication.getInstance().cacheDir.freeSpace)
        updateButtonsAndSections()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // An exception while saving state is recorded to Crashlytics and swallowed, so the
        // fragment keeps running without saved state instead of crashing.
        try {
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* -------------------- Bind views -------------------- */
        mainView = view.findViewById(R.id.mainView)
        progressView = view.findViewById(R.id.progressView)

        tvTitle = view.findViewById(R.id.tv_title)
        tvFile = view.findViewById(R.id.tv_file)
        tvLabel = view.findViewById(R.id.tv_label)
        tvSize = view.findViewById(R.id.tv_size)
        tvPartitionTable = view.findViewById(R.id.tv_partition_table)
        tvFileSystem = view.findViewById(R.id.tv_file_system)

        tvIsoFile = view.findViewById(R.id.tv_iso_file)
        // Placeholder shown until a file is picked.
        tvIsoFile.text = "<-" + CommonUtils.getString(CommonR.string.not_selected) + "->"

        tvIsoLabel = view.findViewById(R.id.tv_iso_label)
        tvIsoSize = view.findViewById(R.id.tv_iso_size)

        spinnerFileSystem = view.findViewById(R.id.filesystem_spinner)
        spinnerClusterSize = view.findViewById(R.id.cluster_size_spinner)
        tvClusterSize = view.findViewById(R.id.tv_cluster_size)
        spinnerPartitionTable = view.findViewById(R.id.partition_table_spinner)
        spinnerBootSelection = view.findViewById(R.id.boot_selection_spinner)
        btnPick = view.findViewById(R.id.btn_pick_iso)
        btnStart = view.findViewById(R.id.btn_start)

        chkSpeedMode = view.findViewById(R.id.chkSpeedMode)

        cardAdvancedOptions = view.findViewById(R.id.cardAdvancedOptions)
        headerAdvancedOptions = view.findViewById(R.id.headerAdvancedOptions)
        expandableContentAdvanced = view.findViewById(R.id.expandableContentAdvanced)
        ivExpandIconAdvanced = view.findViewById(R.id.ivExpandIconAdvanced)

        tvSplitDescription = view.findViewById(R.id.tvSplitDescription)

        cardWindowsCustomization = view.findViewById(R.id.cardWindowsCustomization)
        headerWindowsCustomization = view.findViewById(R.id.headerWindowsCustomization)
        expandableContent = view.findViewById(R.id.expandableContent)
        ivExpandIcon = view.findViewById(R.id.ivExpandIcon)

        chkWin11TPM = view.findViewById(R.id.chkWin11TPM)
        chkOnlineAccount = view.findViewById(R.id.chkOnlineAccount)
        chkLocalAccount = view.findViewById(R.id.chkLocalAccount)
        chkRegionalOption = view.findViewById(R.id.chkRegionalOption)
        etLocalUsername = view.findViewById(R.id.etLocalUsername)
        chkPrivacy = view.findViewById(R.id.chkPrivacy)
        chkDisableBitlocker = view.findViewById(R.id.chkDisableBitlocker)
        chkSplit = view.findViewById(R.id.chkSplit)
        tvMinSpace = view.findViewById(R.id.tvMinSpace)

        divider1 = view.findViewById(R.id.divider1)
        spacer1 = view.findViewById(R.id.spacer1)
        spacer2 = view.findViewById(R.id.spacer2)
        spacer3 = view.findViewById(R.id.spacer3)
        spacer4 = view.findViewById(R.id.spacer4)

        /* -------------------- State lists -------------------- */
        bootOptions = arrayOf(
            CommonUtils.getString(CommonR.string.non_bootable),
            CommonUtils.getString(CommonR.string.disk_or_iso),
            "MS-DOS",
            "FreeDOS"
        )

        // The label joins two string resources with a space. Toggling the box only reruns
        // updateStartButtonState, which recomputes the minimum space note and the start button.
        chkSpeedMode.text =
            CommonUtils.getString(CommonR.string.high_speed_mode) + " " + CommonUtils.getString(CommonR.string.recommended)
        chkSpeedMode.setOnCheckedChangeListener { _, _ -> updateStartButtonState() }
        // Checking split forces FAT32 (position 0) and keeps the spinner enabled. Unchecking
        // forces NTFS (position 1) and locks the spinner when hasLargeFiles reports true or the
        // device exceeds 2199023255040 bytes, the same threshold the 2TB error dialogs use; a
        // missing image counts as having no large files. A changed position makes the file system
        // listener refresh cluster sizes and sections.
        chkSplit.setOnCheckedChangeListener { _, isChecked ->
            updateStartButtonState()
            if (isChecked) {
                if (spinnerFileSystem.selectedItemPosition != 0) {
                    spinnerFileSystem.setSelection(0)
                }
                spinnerFileSystem.isEnabled = true
            } else {
                val hasLargeFiles = appState.getIsoImage().value?.hasLargeFiles() ?: false
                val isLocked: Boolean = hasLargeFiles || USB.getDeviceSize() > 2199023255040L
                if (spinnerFileSystem.selectedItemPosition != 1) {
                    spinnerFileSystem.setSelection(1)
                }
                spinnerFileSystem.isEnabled = isLocked.not()
            }
        }
        // Expansion state lives in appState, so each toggle flips the stored flag and then shows
        // or hides the content to match it.
        headerAdvancedOptions.setOnClickListener {
            toggleAdvancedOptions()
        }
        headerWindowsCustomization.setOnClickListener {
            toggleWindowsCustomization()
        }

        // Each Windows checkbox mirrors its value into appState and refreshes the start button.
        // The values actually copied onto the image are decided separately in the start button
        // handler.
        chkWin11TPM.setOnCheckedChangeListener { _, isChecked ->
            appState.setWin11Tpm(isChecked)
            updateStartButtonState()
        }
        chkOnlineAccount.setOnCheckedChangeListener { _, isChecked ->
            appState.setOnlineAccount(isChecked)
            updateStartButtonState()
        }
        // Checking opens the username dialog, and the box stays checked until one of that dialog's
        // buttons is pressed. Unchecking clears the image flag, the stored username and the
        // visible username field.
        chkLocalAccount.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                showLocalAccountDialog()
            } else {
                appState.getIsoImage().value?.setLocalAccount(false)
                appState.setLocalAccount(false)
                appState.setUsername(null)
                etLocalUsername.setText(null)
                etLocalUsername.visibility = View.GONE
                updateStartButtonState()
            }
        }
        // A hidden checkbox is written as false even if checked. updateWindowsOptions and
        // updateButtonsAndSections uncheck hidden boxes, which fires this listener again when the
        // box was checked.
        chkRegionalOption.setOnCheckedChangeListener { _, _ ->
            appState.getIsoImage().value?.setRegionalOptions(chkRegionalOption.visibility == View.VISIBLE && chkRegionalOption.isChecked)
            appState.setRegionalOptions(chkRegionalOption.visibility == View.VISIBLE && chkRegionalOption.isChecked)
            updateStartButtonState()
        }
        chkPrivacy.setOnCheckedChangeListener { _, _ ->
            appState.getIsoImage().value?.setPrivacy(chkPrivacy.visibility == View.VISIBLE && chkPrivacy.isChecked)
            appState.setPrivacy(chkPrivacy.visibility == View.VISIBLE && chkPrivacy.isChecked)
            updateStartButtonState()
        }
        // Unlike the two listeners above, only appState is updated here; the image receives this
        // value in the start button handler.
        chkDisableBitlocker.setOnCheckedChangeListener { _, _ ->
            appState.setDisableBitlocker(chkDisableBitlocker.visibility == View.VISIBLE && chkDisableBitlocker.isChecked)
            updateStartButtonState()
        }

        /* -------------------- Spinners -------------------- */
        spinnerBootSelection.adapter = StyledSpinnerAdapter(
            MyApplication.getInstance(), bootOptions
        )
        // Every selection launches itemSelected on a fresh MainScope coroutine, including
        // programmatic setSelection calls that change the position.
        spinnerBootSelection.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                MainScope().launch { itemSelected(position) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Filled with the image list (FAT32, NTFS) before its listener is attached.
        populateFileSystemSpinner()
        spinnerFileSystem.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Cluster sizes are recomputed first because they depend on the chosen file
                // system; then the sections and start button are refreshed.
                updateClusterSizeSpinner()

                updateButtonsAndSections()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Any partition selection only refreshes sections, because the start button reads the
        // partition choice straight from the spinner.
        populatePartitionSpinner()
        spinnerPartitionTable.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                updateButtonsAndSections()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        /* -------------------- Button listeners -------------------- */
        btnPick.setOnClickListener {
            // The current image is reported on a coroutine, then the picker opens in read mode and
            // hands the result to filePickedCoroutine with this fragment.
            MainScope().launch { ImageReportContinuation(this@IsoBurnerFragment, appState.getIsoImage().value).report() }
            CommonUtils.pickFile("r") { filePickedCoroutine(it, this@IsoBurnerFragment) }
        }

        btnStart.setOnClickListener {
            // Returns silently only when the connection value is false; a null value does not stop
            // the click here.
            if (USB.getConnected().value == false) return@setOnClickListener
            // Block starting the process when an ISO isn't readable anymore
            if (spinnerBootSelection.selectedItemPosition == 1 && !checkIsoReadable()) {
                // When the read fails, checkIsoReadable has already closed the file and cleared
                // the file, image and file system from appState before this dialog appears.
                CommonUtils.showDialog(
                    CommonUtils.getString(CommonR.string.error),
                    CommonUtils.getString(CommonR.string.can_not_open_file),
                    CommonUtils.getString(CommonR.string.ok)
                )
                return@setOnClickListener
            }
            // Even when the file reads, a missing image makes the click return without any
            // message.
            if (spinnerBootSelection.selectedItemPosition == 1 && appState.getIsoImage().value == null) {
                return@setOnClickListener
            }
            // Block starting the process when not enough space is available
            if (spinnerBootSelection.selectedItemPosition == 1 && !hasEnoughSpace()) {
                // hasEnoughSpace fails only when speed mode is visible and checked and its
                // requirement exceeds free space. tvMinSpace already shows that shortfall, so no
                // dialog is raised.
                return@setOnClickListener
            }

            // Windows options reach the image only when their checkbox is visible and checked. TPM
            // and online account bypass also require getWindowsVersion to be exactly 11, while the
            // others require 10 or above, with a missing version treated as 0. Without an image,
            // every call is skipped by the safe call.
            appState.getIsoImage().value?.setBypassTpm(if (chkWin11TPM.visibility == View.VISIBLE && chkWin11TPM.isChecked) appState.getIsoImage().value?.getWindowsVersion() == 11 else false)
            appState.getIsoImage().value?.setBypassOnlineAccount(if (chkOnlineAccount.visibility == View.VISIBLE && chkOnlineAccount.isChecked) appState.getIsoImage().value?.getWindowsVersion() == 11 else false)
            appState.getIsoImage().value?.setLocalAccount(if (chkLocalAccount.visibility == View.VISIBLE && chkLocalAccount.isChecked) (appState.getIsoImage().value?.getWindowsVersion()
                ?: 0) >= 10 else false)
            appState.getIsoImage().value?.setRegionalOptions(if (chkRegionalOption.visibility == View.VISIBLE && chkRegionalOption.isChecked) (appState.getIsoImage().value?.getWindowsVersion()
                ?: 0) >= 10 else false)
            // Falls back to the app name when no username was stored, even when the local account
            // option is off.
            appState.getIsoImage().value?.setUsername(appState.getUsername() ?: CommonUtils.getString(R.string.app_name))
            appState.getIsoImage().value?.setPrivacy(if (chkPrivacy.visibility == View.VISIBLE && chkPrivacy.isChecked) (appState.getIsoImage().value?.getWindowsVersion()
                ?: 0) >= 10 else false)
            appState.getIsoImage().value?.setDisableBitlocker(if (chkDisableBitlocker.visibility == View.VISIBLE && chkDisableBitlocker.isChecked) (appState.getIsoImage().value?.getWindowsVersion()
                ?: 0) >= 10 else false)

            /* -------------------- Partition table mode -------------------- */
            val isGPT =
                spinnerPartitionTable.selectedItemPosition == 1 && spinnerBootSelection.selectedItemPosition != 2 && spinnerBootSelection.selectedItemPosition != 3
            // The spinner text must match a FileSystemType name exactly, for example
            // "EXFAT" and not "exFAT". Otherwise firstOrNull yields null and the click returns
            // without any message.
            val fileSystemName = spinnerFileSystem.selectedItem as String
            val fileSystem =
                FileSystemType.entries.firstOrNull { it.name == fileSystemName } ?: return@setOnClickListener
            // Without an image, ISO mode counts as off.
            val isIsoMode = appState.getIsoImage().value?.isIsoMode() ?: false
            val isSpeedModeChecked = chkSpeedMode.visibility == View.VISIBLE && chkSpeedMode.isChecked
            // Split applies only to FAT32, even when its checkbox is visible and checked.
            val isSplitEnabled =
                chkSplit.visibility == View.VISIBLE && chkSplit.isChecked && fileSystem == FileSystemType.FAT32
            val totalSpace = USB.getDeviceSize()
            // 104857600 bytes (100 MiB) are held back from the device size. For a 16000000000-byte
            // device, up to 15895142400 bytes may be needed before the no-space dialog appears.
            val remainingSpaceLimit = totalSpace - 100 * (1024 * 1024)
            // Needed bytes come from the raw ISO file length in ISO mode; otherwise from the speed
            // mode figure set by updateSpeedModeAndSpace when that box is checked; otherwise from
            // the image's total size. A missing file or image counts as 0, which passes on any
            // device larger than the reserve.
            val neededSpace = when {
                isIsoMode -> appState.getIsoFile().value?.length() ?: 0L
                isSpeedModeChecked -> appState.getSpeedModeRequiredSpace()
                else -> appState.getIsoImage().value?.getTotalSize() ?: 0L
            }
            if (neededSpace > remainingSpaceLimit) {
                CommonUtils.showDialog(
                    CommonUtils.getString(CommonR.string.error),
                    CommonUtils.getString(CommonR.string.no_available_space),
                    CommonUtils.getString(CommonR.string.ok)
                )
                return@setOnClickListener
            } else if (!isGPT && USB.getDeviceSize() > 2199023255040L && spinnerBootSelection.selectedItemPosition != 2 && spinnerBootSelection.selectedItemPosition != 3) {
                // Reached when MBR is chosen for an image or non-bootable format on a device over
                // 2199023255040 bytes. The MS-DOS and FreeDOS selections are exempt from this
                // check and the FAT32 check below, and isGPT is always false for them.
                CommonUtils.showDialog(
                    CommonUtils.getString(CommonR.string.error),
                    "MBR " + CommonUtils.getString(CommonR.string.cannot_handle_partitions_larger_than_2tb),
                    CommonUtils.getString(CommonR.string.ok)
                )
                return@setOnClickListener
            } else if (fileSystem == FileSystemType.FAT32 && USB.getDeviceSize() > 2199023255040L && spinnerBootSelection.selectedItemPosition != 2 && spinnerBootSelection.selectedItemPosition != 3) {
                // FAT32 on an oversized device is refused for the same selections, even with GPT.
                CommonUtils.showDialog(
                    CommonUtils.getString(CommonR.string.error),
                    CommonUtils.getString(CommonR.string.fat32_is_not_supported_for_devices_larger_than_2tb),
                    CommonUtils.getString(CommonR.string.ok)
                )
                return@setOnClickListener
            }

            /* -------------------- Start processing -------------------- */
            val image =
                if (spinnerBootSelection.selectedItemPosition == 2 || spinnerBootSelection.selectedItemPosition == 3) {
                    // MS-DOS and FreeDOS get a fresh IsoImage carrying only the matching DOS flag.
                    // Other selections pass the current image, which may be null for a
                    // non-bootable format.
                    IsoImage().also {
                        it.setMsDos(spinnerBootSelection.selectedItemPosition == 2)
                        it.setFreeDos(spinnerBootSelection.selectedItemPosition == 3)
                    }
                } else appState.getIsoImage().value
            // The mode passed to both WarningDialog and StartProcessingCoroutine is 0 for a disk
            // or ISO selection in ISO mode and 2 for one outside it; non-bootable and DOS
            // selections give 1.
            val selectionMode = when (spinnerBootSelection.selectedItemPosition) {
                1 -> if (isIsoMode) 0 else 2
                else -> 1
            }
            // The coroutine's invoke is handed to the dialog as its callback rather than called
            // here, so processing starts from the dialog.
            WarningDialog.show(
                selectionMode, CommonUtils.getString(CommonR.string.all_data_will_be_deleted), true,
                StartProcessingCoroutine(
                    this@IsoBurnerFragment,
                    isGPT,
                    fileSystem,
                    isIsoMode,
                    isSpeedModeChecked,
                    isSplitEnabled,
                    image,
                    selectionMode
                )::invoke
            )
        }

        // Default to a disk/ISO image on a GPT partition table
        spinnerBootSelection.setSelection(1)
        // Partition position 1 is GPT in both label arrays.
        spinnerPartitionTable.setSelection(1)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Same handling as onSaveInstanceState: a failure while restoring view state is recorded
        // and dropped, leaving the views as inflated and set up in onViewCreated.
        try {
            super.onViewStateRestored(savedInstanceState)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override suspend fun consumePendingFlag(): Boolean {
        // Resets appState and returns true only when processing is known to be false; a true or
        // unset value leaves state untouched and returns false.
        return if (appState.getProcessing().value == false) {
            appState.reset()
            true
        } else false
    }

    /* -------------------- Spinner helpers -------------------- */
    fun populateFileSystemSpinner(forImage: Boolean = true) {
        // Replacing the adapter changes which name each position maps to: position 1 is NTFS in
        // the image list but EXFAT in the format list, which matters to the split listener because
        // it selects by position.
        val adapter = SpinnerAdapter(
            MyApplication.getInstance(),
            if (forImage) fileSystemsForImage else fileSystemsForFormat
        )
        spinnerFileSystem.adapter = adapter
    }

    /**
     * Both label arrays keep MBR at position 0 and GPT at 1, so swapping adapters keeps the start
     * button's GPT test valid.
     */
    fun populatePartitionSpinner(forImage: Boolean = true) {
        spinnerPartitionTable.adapter = SpinnerAdapterAlt(
            MyApplication.getInstance(),
            if (forImage) partitionTablesForImage else partitionTables
        )
    }

    fun updateClusterSizeSpinner() {
        // Cluster size is offered only for the non-bootable format (position 0). Every other
        // selection hides the spinner and its label and leaves the value list untouched.
        if (spinnerBootSelection.selectedItemPosition != 0) {
            spinnerClusterSize.visibility = View.GONE
            tvClusterSize.visibility = View.GONE
        } else {
            spinnerClusterSize.visibility = View.VISIBLE
            tvClusterSize.visibility = View.VISIBLE

            // A missing selection is treated as FAT32, as is any text other than the three known
            // names.
            val fileSystemName = spinnerFileSystem.selectedItem?.toString() ?: "FAT32"
            val fileSystemEnum = when (fileSystemName) {
                "EXFAT" -> FileSystemType.EXFAT
                "NTFS" -> FileSystemType.NTFS
                "FAT32" -> FileSystemType.FAT32
                else -> FileSystemType.FAT32
            }
            val clusterSizesString = mutableListOf<String>()
            // Sizes are computed only when the device reports more than 2048 sectors. Those 2048
            // sectors are subtracted before multiplying by the sector size, which defaults to 512
            // when unknown. For 4000000 sectors of 512 bytes that gives (4000000 − 2048) × 512 =
            // 2046951424 bytes.
            if ((USB.getDevice()?.getSectorCount() ?: 0L) > 2048L) {
                val sizes = DiskFormatter.getClusterSizes(
                    fileSystemEnum,
                    ((USB.getDevice()?.getSectorCount() ?: 0L) - 2048) * (USB.getDevice()?.getSectorSize() ?: 512),
                    USB.getDevice()?.getSectorSize() ?: 512
                )
                // Cleared and refilled alongside the text list so both keep the same order.
                clusterSizeValues.clear()
                clusterSizeValues.addAll(
                    sizes.toList()
                )
                clusterSizesString.addAll(
                    sizes.map {
                        CommonUtils.formatClusterSize(it)
                    }
                )
            }
            // With no usable device the spinner shows a single default entry, so it is never
            // empty.
            if (clusterSizesString.isEmpty()) clusterSizesString.add(CommonUtils.getString(CommonR.string.default_value))
            val adapter: ArrayAdapter<String> =
                createClusterSizeAdapter(clusterSizesString)
            // The default size is looked up in the value list. When it is absent (−1), position 0
            // is used, and the result is capped at the last entry, so a single-entry adapter
            // always selects 0.
            val idx = clusterSizeValues.indexOf(
                DiskFormatter.getDefaultClusterSize(
                    fileSystemEnum,
                    ((USB.getDevice()?.getSectorCount() ?: 0L) - 2048) * (USB.getDevice()?.getSectorSize() ?: 512)
                )
            )
            val pos = idx.coerceAtLeast(0)
            spinnerClusterSize.adapter = adapter
            spinnerClusterSize.setSelection(
                pos.coerceAtMost(adapter.count - 1)
            )
        }
    }

    /* -------------------- Live data observers & reactions -------------------- */
    private val liveDataFunctionObserverUsb: (Boolean) -> Unit = { _ ->
        MainScope().launch { resetState() }
    }
    /**
     * Each observer launches its work on a new MainScope coroutine instead of running inline. A
     * USB change resets state, a processing change switches the running state, an ISO file change
     * refreshes the file info, and an image change re-reports the image.
     */
    private val liveDataFunctionObserverProcessing: (Boolean) -> Unit = { processing ->
        MainScope().launch { switchRunningState(processing) }
    }
    val liveDataFunctionObserverIso: (IsoFile?) -> Unit = { _ ->
        MainScope().launch { updateIsoFileInfo() }
    }
    val liveDataFunctionObserverImage: (IsoImage?) -> Unit = { isoImage ->
        MainScope().launch { ImageReportContinuation(this@IsoBurnerFragment, isoImage).report() }
    }

    /**
     * Subscribes UI callbacks to the app state LiveData (USB/ISO/config/processing); observers are removed first to avoid duplicate listeners.
     */
    private fun observeLiveData() {
        // The same function references are passed to both remove and add, which is what lets
        // onDestroy find and remove them.
        USB.getConnected().removeObserver(liveDataFunctionObserverUsb)
        USB.getConnected().observeForever(liveDataFunctionObserverUsb)
        appState.getIsoFile().removeObserver(liveDataFunctionObserverIso)
        appState.getIsoFile().observeForever(liveDataFunctionObserverIso)
        appState.getIsoImage().removeObserver(liveDataFunctionObserverImage)
        appState.getIsoImage().observeForever(liveDataFunctionObserverImage)

        appState.getProcessing().removeObserver(liveDataFunctionObserverProcessing)
        appState.getProcessing().observeForever(liveDataFunctionObserverProcessing)
    }

    /**
     * Synchronized on the fragment, so it cannot overlap updateWindowsOptions or
     * updateButtonsAndSections running on another thread.
     */
    @Synchronized
    fun updateSpeedModeAndSpace() {
        // Speed mode is hidden, unchecked and its requirement set to zero when there is no image,
        // the image is in ISO mode, or no file system is loaded.
        if (appState.getIsoImage().value == null || appState.getIsoImage().value?.isIsoMode() == true || appState.getIsoFileSystem().value == null) {
            spacer4.visibility = View.GONE
            chkSpeedMode.visibility = View.GONE
            chkSpeedMode.isChecked = false
            appState.setSpeedModeRequiredSpace(0L)
            return
        }

        // The selected text is cast to String; an unmatched name gives a null enum, which simply
        // turns split off for this calculation.
        val fileSystemName = spinnerFileSystem.selectedItem as String
        val fileSystemEnum = FileSystemType.entries.firstOrNull { it.name == fileSystemName }
        val isSplitEnabled =
            chkSplit.visibility == View.VISIBLE && chkSplit.isChecked && fileSystemEnum == FileSystemType.FAT32

        val filesSpace = mutableListOf<Long>()

        // Sizes of every non-directory entry are collected; directories contribute nothing.
        appState.getIsoFileSystem().value?.getEntries()?.forEach {
            if (!it.isDirectory()) {
                filesSpace.add(
                    it.getSize()
                )
            }
        }
        // With split on FAT32, an extra 157286400 bytes (150 MiB) are added when the file system
        // contains /sources/install.wim.
        if (isSplitEnabled) {
            if (appState.getIsoFileSystem().value?.findEntry("/sources/install.wim") != null) filesSpace.add(
                150L * 1024 * 1024
            )
        }

        // SpaceCalculator receives the per-file sizes and the image, which the first check found
        // non-null; 104857600 bytes are then added. For a SpaceCalculator result of 4000000000
        // bytes, the stored requirement is 4104857600.
        val sum = SpaceCalculator.calculateRequiredSpace(
            filesSpace, appState.getIsoImage().value!!
        )

        appState.setSpeedModeRequiredSpace(
            sum + 100 * 1024 * 1024 // 100mb as buffer
        )

        // The box is checked automatically whenever the free space measured in onResume covers the
        // requirement, and unchecked otherwise; its listener then refreshes the start button.
        spacer4.visibility = View.VISIBLE
        chkSpeedMode.visibility = View.VISIBLE
        chkSpeedMode.isChecked =
            appState.getFreeSpace() >= appState.getSpeedModeRequiredSpace()
    }

    /**
     * Shares the fragment lock with the other synchronized update methods.
     */
    @Synchronized
    fun updateWindowsOptions() {
        // A missing image or a version below 10 hides the card, collapses both expandable sections
        // in appState and unchecks every Windows box. Unchecking fires each box's listener, so a
        // previously checked local account box also clears the stored username.
        if (appState.getIsoImage().value == null || (appState.getIsoImage().value?.getWindowsVersion()
                ?: -1) < 10
        ) {
            spacer3.visibility = View.GONE

            cardWindowsCustomization.visibility = View.GONE
            appState.setAdvancedOptionsExpanded(false)
            appState.setWindowsCustomizationExpanded(false)
            expandableContent.visibility = View.GONE
            ivExpandIcon.rotation = 0f

            chkWin11TPM.visibility = View.GONE
            chkWin11TPM.isChecked = false
            chkOnlineAccount.visibility = View.GONE
            chkOnlineAccount.isChecked = false
            chkLocalAccount.visibility = View.GONE
            chkLocalAccount.isChecked = false
            chkRegionalOption.visibility = View.GONE
            chkRegionalOption.isChecked = false
            chkPrivacy.visibility = View.GONE
            chkPrivacy.isChecked = false
            chkDisableBitlocker.visibility = View.GONE
            chkDisableBitlocker.isChecked = false

            return
        }

        // For version 10 and above, the card and the local account, regional, privacy and
        // BitLocker boxes are shown. The regional label appends the region that WindowsRegion
        // reports for this device.
        if ((appState.getIsoImage().value?.getWindowsVersion() ?: 0) >= 10) {
            spacer3.visibility = View.VISIBLE

            cardWindowsCustomization.visibility = View.VISIBLE
            ivExpandIcon.rotation = 0f

            chkLocalAccount.visibility = View.VISIBLE

            chkRegionalOption.visibility = View.VISIBLE
            chkRegionalOption.text =
                CommonUtils.getString(CommonR.string.set_regional_options_to_the_same_as_this_device) + " " + WindowsRegion.getDeviceRegion()

            chkPrivacy.visibility = View.VISIBLE

            chkDisableBitlocker.visibility = View.VISIBLE
        }

        // Only version 11 adds the TPM and online account boxes, matching the version test the
        // start button applies to these two options.
        if (appState.getIsoImage().value?.getWindowsVersion() == 11) {
            chkWin11TPM.visibility = View.VISIBLE

            chkOnlineAccount.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the visible username field from appState, not from the text shown in the confirm
     * dialog.
     */
    private fun onLocalAccountConfirmed(dialog: AlertDialog) {
        etLocalUsername.text.clear()
        etLocalUsername.text.append(appState.getUsername())
        etLocalUsername.visibility = View.VISIBLE
        dialog.dismiss()
        updateStartButtonState()
    }

    /**
     * Unchecking the box also runs its listener's unchecked branch, which repeats this reset. Both
     * paths leave no username and a hidden field.
     */
    private fun onLocalAccountConfirmCancelled(dialog: AlertDialog) {
        chkLocalAccount.isChecked = false
        appState.getIsoImage().value?.setLocalAccount(false)
        appState.setLocalAccount(false)
        appState.setUsername(null)
        etLocalUsername.setText(null)
        etLocalUsername.visibility = View.GONE
        dialog.dismiss()
        updateStartButtonState()
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so only its two buttons close
     * it. It needs a non-null MyMainActivity instance and throws NullPointerException otherwise.
     */
    fun showLocalAccountConfirmDialog(username: String) {
        val dialogView = LayoutInflater.from(MyMainActivity.getInstance())
            .inflate(CommonR.layout.dialog_local_account_confirm, null)
        val tvConfirmUsername: TextView = dialogView.findViewById(CommonR.id.tvConfirmUsername)
        val tvConfirmWarning: TextView = dialogView.findViewById(CommonR.id.tvConfirmWarning)
        val btnConfirmOk: MixButton = dialogView.findViewById(CommonR.id.btnConfirmOk)
        val btnConfirmCancel: MixButton = dialogView.findViewById(CommonR.id.btnConfirmCancel)

        tvConfirmUsername.text = username
        tvConfirmWarning.text = CommonUtils.getString(CommonR.string.local_acc_pass_note)

        val dialog = AlertDialog.Builder(MyMainActivity.getInstance()!!, CommonR.style.MyDialogTheme)
            .setView(dialogView).setCancelable(false).create()

        btnConfirmOk.setOnClickListener { onLocalAccountConfirmed(dialog) }
        btnConfirmCancel.setOnClickListener { onLocalAccountConfirmCancelled(dialog) }

        dialog.show()
    }

    /**
     * Pre-fills any stored username, or an empty string when none exists. Like the confirm dialog,
     * only its buttons close it, and it needs a non-null MyMainActivity instance.
     */
    fun showLocalAccountDialog() {
        val dialogView = LayoutInflater.from(MyMainActivity.getInstance())
            .inflate(CommonR.layout.dialog_local_account, null)
        val etUsername = dialogView.findViewById<EditText>(CommonR.id.etDialogUsername)
        val btnCancel = dialogView.findViewById<MixButton>(CommonR.id.btnDialogCancel)
        val btnSubmit = dialogView.findViewById<MixButton>(CommonR.id.btnDialogSubmit)

        etUsername.setText(appState.getUsername() ?: "")

        val dialog = AlertDialog.Builder(MyMainActivity.getInstance()!!, CommonR.style.MyDialogTheme)
            .setView(dialogView).setCancelable(false).create()

        btnCancel.setOnClickListener { onLocalAccountDialogCancelled(dialog) }
        btnSubmit.setOnClickListener { onLocalAccountDialogSubmitted(etUsername, dialog) }

        dialog.show()
    }

    /**
     * The username field is not touched directly here, but unchecking the box runs the listener
     * that clears and hides it.
     */
    private fun onLocalAccountDialogCancelled(dialog: AlertDialog) {
        chkLocalAccount.isChecked = false
        appState.getIsoImage().value?.setLocalAccount(false)
        appState.setLocalAccount(false)
        appState.setUsername(null)
        dialog.dismiss()
        updateStartButtonState()
    }

    /**
     * This method neither reads the text nor dismisses the dialog itself; the coroutine receives
     * the field, this fragment and the dialog.
     */
    private fun onLocalAccountDialogSubmitted(etUsername: EditText, dialog: AlertDialog) {
        MainScope().launch { UsernameValidationCoroutine(etUsername, this@IsoBurnerFragment, dialog)() }
    }

    /**
     * Flips the stored flag first and then applies it. Opening turns the icon to 180 degrees over
     * 200 ms; closing turns it back to 0.
     */
    fun toggleAdvancedOptions() {
        appState.setAdvancedOptionsExpanded(!appState.isAdvancedOptionsExpanded())
        val isVisible = appState.isAdvancedOptionsExpanded()
        if (isVisible) {
            expandableContentAdvanced.visibility = View.VISIBLE
            ivExpandIconAdvanced.animate().rotation(180f).setDuration(200).start()
        } else {
            expandableContentAdvanced.visibility = View.GONE
            ivExpandIconAdvanced.animate().rotation(0f).setDuration(200).start()
        }
    }

    /**
     * Same pattern as toggleAdvancedOptions, using the Windows card's own flag, content and icon.
     */
    fun toggleWindowsCustomization() {
        appState.setWindowsCustomizationExpanded(!appState.isWindowsCustomizationExpanded())
        val isVisible = appState.isWindowsCustomizationExpanded()
        if (isVisible) {
            expandableContent.visibility = View.VISIBLE
            ivExpandIcon.animate().rotation(180f).setDuration(200).start()
        } else {
            expandableContent.visibility = View.GONE
            ivExpandIcon.animate().rotation(0f).setDuration(200).start()
        }
    }

    /* -------------------- UI state helpers -------------------- */
    @Synchronized
    fun updateButtonsAndSections() {
        // Update the start button from the USB + ISO state before adjusting the sections
        btnStart.isEnabled = if (USB.getConnected().value == true) {
            // While connected, a missing ISO file, missing image or shortage of space disables
            // start only for the disk or ISO selection; other selections stay enabled.
            // updateStartButtonState recomputes this value after the sections change.
            if (appState.getIsoFile().value == null || appState.getIsoImage().value == null || !hasEnoughSpace()) {
                spinnerBootSelection.selectedItemPosition != 1
            } else true
        } else false
        // Any existing image forces the boot selection back to disk or ISO, which also fires the
        // boot listener when the position was different.
        if (appState.getIsoImage().value != null) {
            spinnerBootSelection.setSelection(1)
        }

        // Position 0 shows partition table and file system choices and hides everything tied to an
        // image. Position 1 shows the file row and picker. Positions 2 and 3 hide both. Hidden
        // checkboxes are unchecked here, so the Windows option listeners write false to appState.
        when (spinnerBootSelection.selectedItemPosition) {
            0 -> {
                tvPartitionTable.visibility = View.VISIBLE
                spinnerPartitionTable.visibility = View.VISIBLE
                tvFileSystem.visibility = View.VISIBLE
                spinnerFileSystem.visibility = View.VISIBLE

                tvIsoLabel.visibility = View.GONE
                tvLabel.visibility = View.GONE
                tvIsoFile.visibility = View.GONE
                tvIsoSize.visibility = View.GONE
                tvSize.visibility = View.GONE
                spacer4.visibility = View.GONE
                chkSpeedMode.visibility = View.GONE
                chkSpeedMode.isChecked = false
                chkSplit.visibility = View.GONE
                chkSplit.isChecked = false
                cardAdvancedOptions.visibility = View.GONE
                divider1.visibility = View.GONE
                spacer1.visibility = View.GONE
                spacer2.visibility = View.GONE
                spacer3.visibility = View.GONE
                cardWindowsCustomization.visibility = View.GONE
                appState.setAdvancedOptionsExpanded(false)
                appState.setWindowsCustomizationExpanded(false)
                expandableContentAdvanced.visibility = View.GONE
                expandableContent.visibility = View.GONE
                ivExpandIcon.rotation = 0f
                chkWin11TPM.visibility = View.GONE
                chkWin11TPM.isChecked = false
                chkOnlineAccount.visibility = View.GONE
                chkOnlineAccount.isChecked = false
                chkLocalAccount.visibility = View.GONE
                chkLocalAccount.isChecked = false
                chkRegionalOption.visibility = View.GONE
                chkRegionalOption.isChecked = false
                chkPrivacy.visibility = View.GONE
                chkPrivacy.isChecked = false
                chkDisableBitlocker.visibility = View.GONE
                chkDisableBitlocker.isChecked = false
                tvFile.visibility = View.GONE
                btnPick.visibility = View.GONE
                appState.setSpeedModeRequiredSpace(0L)
                // Non-bootable formatting re-enables both spinners, undoing any lock the split
                // listener set.
                spinnerPartitionTable.isEnabled = true
                spinnerFileSystem.isEnabled = true
            }

            1 -> {
                tvIsoLabel.visibility = View.VISIBLE
                tvLabel.visibility = View.VISIBLE
                tvIsoFile.visibility = View.VISIBLE
                tvIsoSize.visibility = View.VISIBLE
                tvSize.visibility = View.VISIBLE
                tvFile.visibility = View.VISIBLE
                btnPick.visibility = View.VISIBLE

                // The option rows are hidden only when there is no image; with an image, this
                // branch shows the file rows and leaves the options as they are.
                if (appState.getIsoImage().value == null) {
                    tvFileSystem.visibility = View.GONE
                    spinnerFileSystem.visibility = View.GONE
                    tvPartitionTable.visibility = View.GONE
                    spinnerPartitionTable.visibility = View.GONE
                    spacer4.visibility = View.GONE
                    chkSpeedMode.visibility = View.GONE
                    cardAdvancedOptions.visibility = View.GONE
                    divider1.visibility = View.GONE
                    spacer1.visibility = View.GONE
                    spacer2.visibility = View.GONE
                    spacer3.visibility = View.GONE
                    cardWindowsCustomization.visibility = View.GONE
                    appState.setAdvancedOptionsExpanded(false)
                    appState.setWindowsCustomizationExpanded(false)
                    expandableContentAdvanced.visibility = View.GONE
                    expandableContent.visibility = View.GONE
                    ivExpandIcon.rotation = 0f
                    chkWin11TPM.visibility = View.GONE
                    chkWin11TPM.isChecked = false
                    chkOnlineAccount.visibility = View.GONE
                    chkOnlineAccount.isChecked = false
                    chkLocalAccount.visibility = View.GONE
                    chkLocalAccount.isChecked = false
                    chkRegionalOption.visibility = View.GONE
                    chkRegionalOption.isChecked = false
                    chkPrivacy.visibility = View.GONE
                    chkPrivacy.isChecked = false
                    chkDisableBitlocker.visibility = View.GONE
                    chkDisableBitlocker.isChecked = false

                    chkSplit.visibility = View.GONE
                    chkSplit.isChecked = false

                    chkSpeedMode.isChecked = false
                    appState.setSpeedModeRequiredSpace(0L)
                }
            }

            else -> {
                tvFile.visibility = View.GONE
                tvIsoFile.visibility = View.GONE
                btnPick.visibility = View.GONE
                tvPartitionTable.visibility = View.GONE
                spinnerPartitionTable.visibility = View.GONE
                tvFileSystem.visibility = View.GONE
                tvIsoLabel.visibility = View.GONE
                tvLabel.visibility = View.GONE
                tvIsoSize.visibility = View.GONE
                tvSize.visibility = View.GONE
                spinnerFileSystem.visibility = View.GONE
                spacer4.visibility = View.GONE
                chkSpeedMode.visibility = View.GONE
                cardAdvancedOptions.visibility = View.GONE
                divider1.visibility = View.GONE
                spacer1.visibility = View.GONE
                spacer2.visibility = View.GONE
                spacer3.visibility = View.GONE
                cardWindowsCustomization.visibility = View.GONE
                appState.setAdvancedOptionsExpanded(false)
                appState.setWindowsCustomizationExpanded(false)
                expandableContentAdvanced.visibility = View.GONE
                expandableContent.visibility = View.GONE
                ivExpandIcon.rotation = 0f
                chkWin11TPM.visibility = View.GONE
                chkWin11TPM.isChecked = false
                chkOnlineAccount.visibility = View.GONE
                chkOnlineAccount.isChecked = false
                chkLocalAccount.visibility = View.GONE
                chkLocalAccount.isChecked = false
                chkRegionalOption.visibility = View.GONE
                chkRegionalOption.isChecked = false
                chkPrivacy.visibility = View.GONE
                chkPrivacy.isChecked = false
                chkDisableBitlocker.visibility = View.GONE
                chkDisableBitlocker.isChecked = false
                chkSplit.visibility = View.GONE
                chkSplit.isChecked = false
                chkSpeedMode.isChecked = false
                appState.setSpeedModeRequiredSpace(0L)
            }
        }
        // Runs after the branches so the start button and space note reflect the checkboxes that
        // were just unchecked.
        updateStartButtonState()

        // A flag left true while its content is hidden is repaired by setting it false and
        // toggling, which sets it true again and shows the content with the rotation animation.
        // While the card itself is hidden, the flag is left alone.
        if (appState.isAdvancedOptionsExpanded()) {
            if (cardAdvancedOptions.visibility == View.VISIBLE) {
                if (expandableContentAdvanced.visibility != View.VISIBLE) {
                    appState.setAdvancedOptionsExpanded(false)
                    toggleAdvancedOptions()
                }
            }
        }

        // Same repair for the Windows customization section.
        if (appState.isWindowsCustomizationExpanded()) {
            if (cardWindowsCustomization.visibility == View.VISIBLE) {
                if (expandableContent.visibility != View.VISIBLE) {
                    appState.setWindowsCustomizationExpanded(false)
                    toggleWindowsCustomization()
                }
            }
        }
    }

    /**
     * Example: with speed mode checked, a requirement of 5000000000 bytes and 3000000000 free,
     * tvMinSpace shows both formatted figures. Unchecking speed mode makes the requirement 0 and
     * hides the note.
     */
    fun updateStartButtonState() {
        val requiredBytes = getSpeedModeRequiredBytes()
        if (requiredBytes > 0L && !hasEnoughSpace()) {
            tvMinSpace.visibility = View.VISIBLE
            tvMinSpace.text = CommonUtils.getFormattedString(
                CommonR.string.requires_available_space,
                CommonUtils.formatSize(getSpeedModeRequiredBytes()),
                CommonUtils.formatSize(appState.getFreeSpace())
            )
            tvMinSpace.setTextColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.contentTextColor))
        } else {
            tvMinSpace.visibility = View.GONE
        }
        // Same rule as at the start of updateButtonsAndSections: only a connected device enables
        // start, and the disk or ISO selection also needs a file, an image and enough space.
        if (USB.getConnected().value == true) {
            btnStart.isEnabled =
                if (appState.getIsoFile().value == null || appState.getIsoImage().value == null || !hasEnoughSpace()) {
                    spinnerBootSelection.selectedItemPosition != 1
                } else true
        } else {
            btnStart.isEnabled = false
        }
    }

    /**
     * Returns true whenever speed mode is hidden or unchecked, because the requirement is then 0,
     * provided the stored free space is not negative.
     */
    fun hasEnoughSpace(): Boolean {
        return appState.getFreeSpace() >= getSpeedModeRequiredBytes()
    }

    /**
     * The speed mode requirement counts only while its box is visible and checked.
     */
    fun getSpeedModeRequiredBytes(): Long {
        return if (chkSpeedMode.visibility == View.VISIBLE && chkSpeedMode.isChecked) {
            appState.getSpeedModeRequiredSpace()
        } else {
            0L
        }
    }

    /* -------------------- Adapters / styling -------------------- */
    fun createClusterSizeAdapter(sizes: List<String>): ArrayAdapter<String> {
        // Uses the same styled adapter as the boot selection spinner.
        return StyledSpinnerAdapter(MyApplication.getInstance(), sizes.toTypedArray())
    }

    /**
     * Applies the mini title color and bold weight. The primary dark background is added only when
     * highlight is true and is never removed by this method.
     */
    private fun styleStatusText(tv: TextView, highlight: Boolean = false) {
        tv.setTextColor(miniTitleColor)
        tv.setTypeface(null, Typeface.BOLD)
        if (highlight) {
            tv.setBackgroundColor(colorPrimaryDark)
        }
    }

    /**
     * Returns whether the held ISO file yields at least one byte from offset 0. It runs from
     * onResume and before starting a disk or ISO burn. On failure it clears the image, file and
     * file system from appState, so the start button and sections treat the ISO as never picked.
     */
    private fun checkIsoReadable(): Boolean {
        // With no file, the image and file system are cleared too, so they cannot outlive the
        // file.
        if (appState.getIsoFile().value == null) {
            appState.getIsoImage().value = null
            appState.getIsoFileSystem().value = null
            return false
        }
        val buffer = ByteArray(1024)
        // Reads up to 1024 bytes from the start; a null file gives −1 and takes the failure path.
        appState.getIsoFile().value?.seek(0)
        val bytesRead = appState.getIsoFile().value?.read(buffer) ?: -1
        return if (bytesRead > 0) {
            // Rewinds after a successful read so later readers of the shared file start from
            // offset 0.
            appState.getIsoFile().value?.seek(0)
            true
        } else {
            // Close and release failures are ignored, so the values below are still cleared.
            try {
                appState.getIsoFile().value?.close()
                appState.getIsoFileSystem().value?.release()
            } catch (e: Exception) {
                // Suppress
            }
            appState.getIsoImage().value = null
            appState.getIsoFile().value = null
            appState.getIsoFileSystem().value = null
            false
        }
    }
}
