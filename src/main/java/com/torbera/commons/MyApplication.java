/*
 * Keeps process-wide state for code that has no Context at hand: the Application instance,
 * captured when the system creates it, and the nested AppState singleton. AppState holds the
 * burner screen's LiveData, progress dialogs, running task and option flags. The UI observes and
 * sets the LiveData values, runWithTimeout stores its job in the task, and reset clears the image
 * and its choices between operations.
 */
package com.torbera.commons;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import iso.IsoArchive;
import iso.IsoFile;
import iso.IsoImage;
import ui.BurnProgressDialog;

/**
 * The shared base application: keeps the running instance for code that has no Context at hand.
 */
public class MyApplication extends Application {
    /**
     * Set only in onCreate, so it is null before the system has created the application.
     */
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException if called before onCreate has set instance. CommonUtils,
     * ToastUtils and, through prefs(), CoinManager all reach their Context here.
     */
    public static Context appContext() {
        return instance.getApplicationContext();
    }

    /**
     * The burner screen's state, kept outside the fragment so it survives the fragment's view.
     */
    public static class AppState {
        /**
         * Created when the class loads, so getInstance returns the same object for the life of the
         * process.
         */
        private static final AppState INSTANCE = new AppState();

        /**
         * Each holder is final and handed out by its getter, so observers stay attached across
         * reset, which changes values and never replaces the holders.
         */
        private final MutableLiveData<IsoFile> isoFile = new MutableLiveData<>(null);
        private final MutableLiveData<IsoImage> isoImage = new MutableLiveData<>(null);
        private final MutableLiveData<IsoArchive> isoFileSystem = new MutableLiveData<>(null);
        /**
         * Starts false, and reset leaves it untouched.
         */
        private final MutableLiveData<Boolean> processing = new MutableLiveData<>(false);
        private final MutableLiveData<Boolean> burnEnabled = new MutableLiveData<>(false);
        private final BurnProgressDialog progressDialog = new BurnProgressDialog();
        private final BurnProgressDialog progressFragment = new BurnProgressDialog();
        /**
         * runWithTimeout stores each job it starts here, so a caller can join it through
         * awaitCompletion after a timeout has cancelled it.
         */
        private final RunningTask task = new RunningTask();
        /**
         * These are plain fields: setting one notifies no observer.
         */
        private long freeSpace;
        private long speedModeRequiredSpace;
        /**
         * The username and the flags down to disableBitlocker are the Windows choices that reset
         * clears; the two expansion flags are kept.
         */
        private String username;
        private boolean localAccount;
        private boolean win11Tpm;
        private boolean onlineAccount;
        private boolean regionalOptions;
        private boolean privacy;
        private boolean disableBitlocker;
        private boolean advancedOptionsExpanded;
        private boolean windowsCustomizationExpanded;

        public static AppState getInstance() {
            return INSTANCE;
        }

        public MutableLiveData<IsoFile> getIsoFile() {
            return isoFile;
        }

        public MutableLiveData<IsoImage> getIsoImage() {
            return isoImage;
        }

        /** The opened content of the image (its ISO 9660 tree), null when none is open. */
        public MutableLiveData<IsoArchive> getIsoFileSystem() {
            return isoFileSystem;
        }

        public MutableLiveData<Boolean> getProcessing() {
            return processing;
        }

        public MutableLiveData<Boolean> getBurnEnabled() {
            return burnEnabled;
        }

        public BurnProgressDialog getProgressDialog() {
            return progressDialog;
        }

        public BurnProgressDialog getProgressFragment() {
            return progressFragment;
        }

        public RunningTask getTask() {
            return task;
        }

        public long getFreeSpace() {
            return freeSpace;
        }

        public void setFreeSpace(long freeSpace) {
            this.freeSpace = freeSpace;
        }

        public long getSpeedModeRequiredSpace() {
            return speedModeRequiredSpace;
        }

        public void setSpeedModeRequiredSpace(long speedModeRequiredSpace) {
            this.speedModeRequiredSpace = speedModeRequiredSpace;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setLocalAccount(boolean localAccount) {
            this.localAccount = localAccount;
        }

        public void setWin11Tpm(boolean win11Tpm) {
            this.win11Tpm = win11Tpm;
        }

        public void setOnlineAccount(boolean onlineAccount) {
            this.onlineAccount = onlineAccount;
        }

        public void setRegionalOptions(boolean regionalOptions) {
            this.regionalOptions = regionalOptions;
        }

        public void setPrivacy(boolean privacy) {
            this.privacy = privacy;
        }

        public void setDisableBitlocker(boolean disableBitlocker) {
            this.disableBitlocker = disableBitlocker;
        }

        public boolean isAdvancedOptionsExpanded() {
            return advancedOptionsExpanded;
        }

        public void setAdvancedOptionsExpanded(boolean expanded) {
            this.advancedOptionsExpanded = expanded;
        }

        public boolean isWindowsCustomizationExpanded() {
            return windowsCustomizationExpanded;
        }

        public void setWindowsCustomizationExpanded(boolean expanded) {
            this.windowsCustomizationExpanded = expanded;
        }

        /** Drops the loaded image and the choices of the last operation. */
        public void reset() {
            // MutableLiveData.setValue must run on the main thread, so reset has to be called
            // there. freeSpace, speedModeRequiredSpace, processing, the task, the dialogs and the
            // expansion flags keep their values.
            isoFile.setValue(null);
            isoImage.setValue(null);
            isoFileSystem.setValue(null);
            burnEnabled.setValue(false);
            username = null;
            localAccount = false;
            win11Tpm = false;
            onlineAccount = false;
            regionalOptions = false;
            privacy = false;
            disableBitlocker = false;
        }
    }
}
