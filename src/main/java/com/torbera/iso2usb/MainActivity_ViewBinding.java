/*
 * Connects MainActivity to its inflated layout. The constructor looks up each view by id under the
 * given root, stores it in the matching activity field, and sends clicks on the three buttons to
 * the activity's onViewClicked. unbind undoes this by nulling every field it set and removing the
 * click listeners, and it can run only once per binding.
 */
package com.torbera.iso2usb;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity being bound. It is set to null by unbind, which is how a second unbind
     * call is detected.
     */
    private MainActivity target;
    /**
     * These views are kept so unbind can detach their click listeners; clearing the activity's
     * fields alone would leave the listeners attached.
     */
    private View viewBtnPickUsb;
    private View viewBtnPickIso;
    private View viewBtnStart;

    /**
     * Each lookup is required, so a missing id stops binding. The quoted description names the
     * field, and the method where one applies, for the resulting error.
     */
    @UiThread
    public MainActivity_ViewBinding(final MainActivity mainActivity, View view) {
        this.target = mainActivity;
        mainActivity.bannerAds2 = Utils.findRequiredViewAsType(view, R.id.banner_ads2, "field 'bannerAds2'", FrameLayout.class);
        mainActivity.usbName = Utils.findRequiredViewAsType(view, R.id.usb_name, "field 'usbName'", TextView.class);
        // This view is looked up and cast in separate steps because the untyped view is also
        // needed here as the click source and in unbind.
        View pickUsbView = Utils.findRequiredView(view, R.id.btn_pick_usb, "field 'btnPickUsb' and method 'onViewClicked'");
        mainActivity.btnPickUsb = Utils.castView(pickUsbView, R.id.btn_pick_usb, "field 'btnPickUsb'", Button.class);
        this.viewBtnPickUsb = pickUsbView;
        // The debouncing listener ignores rapid repeat clicks. It passes the clicked view on, and
        // that view is the only thing that tells the three buttons' calls to onViewClicked apart.
        pickUsbView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                mainActivity.onViewClicked(clicked);
            }
        });
        mainActivity.isoName = Utils.findRequiredViewAsType(view, R.id.iso_name, "field 'isoName'", TextView.class);
        View pickIsoView = Utils.findRequiredView(view, R.id.btn_pick_iso, "field 'btnPickIso' and method 'onViewClicked'");
        mainActivity.btnPickIso = Utils.castView(pickIsoView, R.id.btn_pick_iso, "field 'btnPickIso'", Button.class);
        this.viewBtnPickIso = pickIsoView;
        pickIsoView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                mainActivity.onViewClicked(clicked);
            }
        });
        mainActivity.chkFormat = Utils.findRequiredViewAsType(view, R.id.chk_format, "field 'chkFormat'", CheckBox.class);
        mainActivity.txtWarning = Utils.findRequiredViewAsType(view, R.id.txt_warning, "field 'txtWarning'", TextView.class);
        mainActivity.totalProgressBar = Utils.findRequiredViewAsType(view, R.id.totalProgressBar, "field 'totalProgressBar'", ProgressBar.class);
        mainActivity.txtTotalPercentage = Utils.findRequiredViewAsType(view, R.id.txt_total_percentage, "field 'txtTotalPercentage'", TextView.class);
        mainActivity.currentProgressBar = Utils.findRequiredViewAsType(view, R.id.currentProgressBar, "field 'currentProgressBar'", ProgressBar.class);
        mainActivity.txtCurrentPercentage = Utils.findRequiredViewAsType(view, R.id.txt_current_percentage, "field 'txtCurrentPercentage'", TextView.class);
        mainActivity.curFileName = Utils.findRequiredViewAsType(view, R.id.cur_file_name, "field 'curFileName'", TextView.class);
        View startView = Utils.findRequiredView(view, R.id.btn_start, "field 'btnStart' and method 'onViewClicked'");
        mainActivity.btnStart = Utils.castView(startView, R.id.btn_start, "field 'btnStart'", Button.class);
        this.viewBtnStart = startView;
        startView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                mainActivity.onViewClicked(clicked);
            }
        });
        mainActivity.bannerAds = Utils.findRequiredViewAsType(view, R.id.banner_ads, "field 'bannerAds'", FrameLayout.class);
        mainActivity.bannerAds3 = Utils.findRequiredViewAsType(view, R.id.banner_ads3, "field 'bannerAds3'", FrameLayout.class);
    }

    /**
     * Subclasses overriding this must call the superclass method so these fields are still
     * cleared.
     */
    @Override
    @CallSuper
    public void unbind() {
        MainActivity mainActivity = this.target;
        // A second unbind finds target already null and throws instead of clearing views that were
        // never rebound.
        if (mainActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The field is cleared before the views so a repeated call fails the check above even
        // though the rest of this method has not finished.
        this.target = null;
        mainActivity.bannerAds2 = null;
        mainActivity.usbName = null;
        mainActivity.btnPickUsb = null;
        mainActivity.isoName = null;
        mainActivity.btnPickIso = null;
        mainActivity.chkFormat = null;
        mainActivity.txtWarning = null;
        mainActivity.totalProgressBar = null;
        mainActivity.txtTotalPercentage = null;
        mainActivity.currentProgressBar = null;
        mainActivity.txtCurrentPercentage = null;
        mainActivity.curFileName = null;
        mainActivity.btnStart = null;
        mainActivity.bannerAds = null;
        mainActivity.bannerAds3 = null;
        // Removing the listeners drops the anonymous listeners, which hold a reference to the
        // activity, so the buttons no longer keep it reachable.
        this.viewBtnPickUsb.setOnClickListener(null);
        this.viewBtnPickUsb = null;
        this.viewBtnPickIso.setOnClickListener(null);
        this.viewBtnPickIso = null;
        this.viewBtnStart.setOnClickListener(null);
        this.viewBtnStart = null;
    }
}
