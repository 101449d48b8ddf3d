/*
 * Builds the file picker's fragment as an ISOFilePickerFragment configured with the requested
 * start path and picker options, and asks for portrait orientation before returning it.
 */
package com.torbera.iso2usb;

import android.content.pm.ActivityInfo;
import android.os.Environment;

import androidx.annotation.Nullable;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

public class FilePickers$ISOFilePickerActivity extends AbstractFilePickerActivity<File> {
    @Override
    protected AbstractFilePickerFragment<File> getFragment(@Nullable String startPath, int mode, boolean allowMultiple, boolean allowCreateDir, boolean allowExistingFile, boolean singleClick) {
        ISOFilePickerFragment fragment = new ISOFilePickerFragment();
        // Fall back to the external storage root when no start path is given
        if (startPath == null) {
            startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        // The orientation request is wrapped in a try so that if it throws, the exception is only
        // logged and the configured fragment is still returned.
        try {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch (Exception e){
            e.printStackTrace();
        }
        return fragment;
    }
}
