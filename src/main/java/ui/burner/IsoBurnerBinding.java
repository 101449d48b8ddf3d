/*
 * Holds typed references to the views of the fragment_iso_burner layout, so callers can reach its
 * spinners, check boxes, buttons, text fields and containers without repeated findViewById calls.
 * Both inflate overloads turn the layout resource into a view tree and hand its root to bind. bind
 * resolves each required child by resource ID and passes them, in constructor order, to the
 * constructor. It stops at the first ID it cannot find and throws, so an instance exists only when
 * every field could be filled. All fields are final, so any changing state lives in the referenced
 * views themselves.
 */
package ui.burner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.torbera.commons.MixButton;
import com.torbera.iso2usb.R;

/**
 * Implementing ViewBinding lets generic code take any binding and call getRoot on it; the class
 * and every field are final, so the set of views is fixed once the constructor returns.
 */
public final class IsoBurnerBinding implements ViewBinding {
  /**
   * Root of the inflated layout, the same object bind received, narrowed to CardView by a cast in
   * bind.
   */
  @NonNull
  public final CardView rootView;

  @NonNull
  public final Spinner bootSelectionSpinner;

  @NonNull
  public final MixButton btnPickIso;

  @NonNull
  public final MixButton btnStart;

  /**
   * Pairs by name with headerAdvancedOptions, expandableContentAdvanced and ivExpandIconAdvanced,
   * as cardWindowsCustomization does with its own header, content and icon; bind resolves each of
   * them separately, so every one must exist in the layout even if a section starts hidden.
   */
  @NonNull
  public final CardView cardAdvancedOptions;

  @NonNull
  public final CardView cardWindowsCustomization;

  @NonNull
  public final CheckBox chkDisableBitlocker;

  @NonNull
  public final CheckBox chkLocalAccount;

  @NonNull
  public final CheckBox chkOnlineAccount;

  @NonNull
  public final CheckBox chkPrivacy;

  @NonNull
  public final CheckBox chkRegionalOption;

  @NonNull
  public final CheckBox chkSpeedMode;

  @NonNull
  public final CheckBox chkSplit;

  @NonNull
  public final CheckBox chkWin11TPM;

  @NonNull
  public final Spinner clusterSizeSpinner;

  @NonNull
  public final MaterialDivider divider1;

  @NonNull
  public final EditText etLocalUsername;

  @NonNull
  public final LinearLayout expandableContent;

  @NonNull
  public final LinearLayout expandableContentAdvanced;

  @NonNull
  public final Spinner filesystemSpinner;

  /**
   * Field name and resource ID differ here (see bind), so renaming the ID in the layout means
   * updating the lookup in bind, not this field.
   */
  @NonNull
  public final Guideline guidelineVerticalEnd;

  @NonNull
  public final Guideline guidelineVerticalStart;

  @NonNull
  public final LinearLayout headerAdvancedOptions;

  @NonNull
  public final LinearLayout headerWindowsCustomization;

  @NonNull
  public final ImageView ivExpandIcon;

  @NonNull
  public final ImageView ivExpandIconAdvanced;

  @NonNull
  public final ConstraintLayout mainView;

  @NonNull
  public final Spinner partitionTableSpinner;

  /**
   * Only the container is bound; whatever fragment is placed inside it is managed by a fragment
   * manager, not by this binding.
   */
  @NonNull
  public final FragmentContainerView progressView;

  /**
   * The Space views carry no content, yet bind fails if any of the four is missing from the
   * layout.
   */
  @NonNull
  public final Space spacer1;

  @NonNull
  public final Space spacer2;

  @NonNull
  public final Space spacer3;

  @NonNull
  public final Space spacer4;

  @NonNull
  public final TextView tvBootSelection;

  @NonNull
  public final TextView tvClusterSize;

  @NonNull
  public final TextView tvFile;

  @NonNull
  public final TextView tvFileSystem;

  @NonNull
  public final TextView tvIsoFile;

  @NonNull
  public final TextView tvIsoLabel;

  @NonNull
  public final TextView tvIsoSize;

  @NonNull
  public final TextView tvLabel;

  @NonNull
  public final TextView tvMinSpace;

  @NonNull
  public final TextView tvPartitionTable;

  @NonNull
  public final TextView tvSize;

  @NonNull
  public final TextView tvSplitDescription;

  @NonNull
  public final TextView tvTitle;

  public IsoBurnerBinding(@NonNull CardView rootView, @NonNull Spinner bootSelectionSpinner,
      @NonNull MixButton btnPickIso, @NonNull MixButton btnStart,
      @NonNull CardView cardAdvancedOptions, @NonNull CardView cardWindowsCustomization,
      @NonNull CheckBox chkDisableBitlocker, @NonNull CheckBox chkLocalAccount,
      @NonNull CheckBox chkOnlineAccount, @NonNull CheckBox chkPrivacy,
      @NonNull CheckBox chkRegionalOption, @NonNull CheckBox chkSpeedMode, @NonNull CheckBox chkSplit,
      @NonNull CheckBox chkWin11TPM, @NonNull Spinner clusterSizeSpinner,
      @NonNull MaterialDivider divider1, @NonNull EditText etLocalUsername,
      @NonNull LinearLayout expandableContent, @NonNull LinearLayout expandableContentAdvanced,
      @NonNull Spinner filesystemSpinner, @NonNull Guideline guidelineVerticalEnd,
      @NonNull Guideline guidelineVerticalStart, @NonNull LinearLayout headerAdvancedOptions,
      @NonNull LinearLayout headerWindowsCustomization, @NonNull ImageView ivExpandIcon,
      @NonNull ImageView ivExpandIconAdvanced, @NonNull ConstraintLayout mainView,
      @NonNull Spinner partitionTableSpinner, @NonNull FragmentContainerView progressView,
      @NonNull Space spacer1, @NonNull Space spacer2, @NonNull Space spacer3,
      @NonNull Space spacer4, @NonNull TextView tvBootSelection, @NonNull TextView tvClusterSize,
      @NonNull TextView tvFile, @NonNull TextView tvFileSystem, @NonNull TextView tvIsoFile,
      @NonNull TextView tvIsoLabel, @NonNull TextView tvIsoSize, @NonNull TextView tvLabel,
      @NonNull TextView tvMinSpace, @NonNull TextView tvPartitionTable, @NonNull TextView tvSize,
      @NonNull TextView tvSplitDescription, @NonNull TextView tvTitle) {
    // Plain field copies; their order has no effect because nothing reads the fields until the
    // constructor returns.
    this.rootView = rootView;
    this.bootSelectionSpinner = bootSelectionSpinner;
    this.btnPickIso = btnPickIso;
    this.btnStart = btnStart;
    this.cardAdvancedOptions = cardAdvancedOptions;
    this.cardWindowsCustomization = cardWindowsCustomization;
    this.chkDisableBitlocker = chkDisableBitlocker;
    this.chkLocalAccount = chkLocalAccount;
    this.chkOnlineAccount = chkOnlineAccount;
    this.chkPrivacy = chkPrivacy;
    this.chkRegionalOption = chkRegionalOption;
    this.chkSpeedMode = chkSpeedMode;
    this.chkSplit = chkSplit;
    this.chkWin11TPM = chkWin11TPM;
    this.clusterSizeSpinner = clusterSizeSpinner;
    this.divider1 = divider1;
    this.etLocalUsername = etLocalUsername;
    this.expandableContent = expandableContent;
    this.expandableContentAdvanced = expandableContentAdvanced;
    this.filesystemSpinner = filesystemSpinner;
    this.guidelineVerticalEnd = guidelineVerticalEnd;
    this.guidelineVerticalStart = guidelineVerticalStart;
    this.headerAdvancedOptions = headerAdvancedOptions;
    this.headerWindowsCustomization = headerWindowsCustomization;
    this.ivExpandIcon = ivExpandIcon;
    this.ivExpandIconAdvanced = ivExpandIconAdvanced;
    this.mainView = mainView;
    this.partitionTableSpinner = partitionTableSpinner;
    this.progressView = progressView;
    this.spacer1 = spacer1;
    this.spacer2 = spacer2;
    this.spacer3 = spacer3;
    this.spacer4 = spacer4;
    this.tvBootSelection = tvBootSelection;
    this.tvClusterSize = tvClusterSize;
    this.tvFile = tvFile;
    this.tvFileSystem = tvFileSystem;
    this.tvIsoFile = tvIsoFile;
    this.tvIsoLabel = tvIsoLabel;
    this.tvIsoSize = tvIsoSize;
    this.tvLabel = tvLabel;
    this.tvMinSpace = tvMinSpace;
    this.tvPartitionTable = tvPartitionTable;
    this.tvSize = tvSize;
    this.tvSplitDescription = tvSplitDescription;
    this.tvTitle = tvTitle;
  }

  /**
   * Covariant override of ViewBinding.getRoot that returns CardView instead of View, so callers
   * get CardView methods without a cast; this is the view a host attaches to its own hierarchy.
   */
  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with a null parent the inflater cannot resolve the
   * root's layout_ attributes against anything, so the returned root carries no layout parameters
   * from the XML.
   */
  @NonNull
  public static IsoBurnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IsoBurnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the inflater returns the layout's own root rather
    // than the parent; when a parent is given it is still used to build layout parameters for that
    // root.
    View root = inflater.inflate(R.layout.fragment_iso_burner, parent, false);
    // Attachment is done here by hand instead; passing true requires a non-null parent, since
    // addView is then called on it directly and a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so a layout missing any required ID fails the same way
    // whether it was inflated here or supplied by the caller.
    return bind(root);
  }

  /**
   * Works on any view the caller already has; that view must be the layout's root, because the
   * lookups below search only beneath it and the final cast expects a CardView.
   */
  @NonNull
  public static IsoBurnerBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing is reported by its resource name.
    int id;
    // Labeled block: each failed lookup breaks out of it, which skips the return and falls through
    // to the throw with id still holding the ID that failed. Control leaves the block only through
    // the return or a break.
    missingId: {
      // id is assigned before each lookup, not after, so at a break it names the view that was not
      // found; checks run in constructor order and stop at the first miss, so with two missing
      // views only the earlier one is reported.
      id = R.id.boot_selection_spinner;
      // ViewBindings.findChildViewById searches the root's descendants, skipping the root itself,
      // and returns null when nothing matches; its generic result is cast to the declared type on
      // assignment, so a view of another class under this ID throws ClassCastException instead of
      // taking the missing-view path.
      Spinner bootSelectionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (bootSelectionSpinner == null) {
        break missingId;
      }

      id = R.id.btn_pick_iso;
      MixButton btnPickIso = ViewBindings.findChildViewById(rootView, id);
      if (btnPickIso == null) {
        break missingId;
      }

      id = R.id.btn_start;
      MixButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.cardAdvancedOptions;
      CardView cardAdvancedOptions = ViewBindings.findChildViewById(rootView, id);
      if (cardAdvancedOptions == null) {
        break missingId;
      }

      id = R.id.cardWindowsCustomization;
      CardView cardWindowsCustomization = ViewBindings.findChildViewById(rootView, id);
      if (cardWindowsCustomization == null) {
        break missingId;
      }

      id = R.id.chkDisableBitlocker;
      CheckBox chkDisableBitlocker = ViewBindings.findChildViewById(rootView, id);
      if (chkDisableBitlocker == null) {
        break missingId;
      }

      id = R.id.chkLocalAccount;
      CheckBox chkLocalAccount = ViewBindings.findChildViewById(rootView, id);
      if (chkLocalAccount == null) {
        break missingId;
      }

      id = R.id.chkOnlineAccount;
      CheckBox chkOnlineAccount = ViewBindings.findChildViewById(rootView, id);
      if (chkOnlineAccount == null) {
        break missingId;
      }

      id = R.id.chkPrivacy;
      CheckBox chkPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (chkPrivacy == null) {
        break missingId;
      }

      id = R.id.chkRegionalOption;
      CheckBox chkRegionalOption = ViewBindings.findChildViewById(rootView, id);
      if (chkRegionalOption == null) {
        break missingId;
      }

      id = R.id.chkSpeedMode;
      CheckBox chkSpeedMode = ViewBindings.findChildViewById(rootView, id);
      if (chkSpeedMode == null) {
        break missingId;
      }

      id = R.id.chkSplit;
      CheckBox chkSplit = ViewBindings.findChildViewById(rootView, id);
      if (chkSplit == null) {
        break missingId;
      }

      id = R.id.chkWin11TPM;
      CheckBox chkWin11TPM = ViewBindings.findChildViewById(rootView, id);
      if (chkWin11TPM == null) {
        break missingId;
      }

      id = R.id.cluster_size_spinner;
      Spinner clusterSizeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (clusterSizeSpinner == null) {
        break missingId;
      }

      id = R.id.divider1;
      MaterialDivider divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.etLocalUsername;
      EditText etLocalUsername = ViewBindings.findChildViewById(rootView, id);
      if (etLocalUsername == null) {
        break missingId;
      }

      id = R.id.expandableContent;
      LinearLayout expandableContent = ViewBindings.findChildViewById(rootView, id);
      if (expandableContent == null) {
        break missingId;
      }

      id = R.id.expandableContentAdvanced;
      LinearLayout expandableContentAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (expandableContentAdvanced == null) {
        break missingId;
      }

      id = R.id.filesystem_spinner;
      Spinner filesystemSpinner = ViewBindings.findChildViewById(rootView, id);
      if (filesystemSpinner == null) {
        break missingId;
      }

      // Resource ID gl_ve feeds guidelineVerticalEnd; this and the next lookup are the only pairs
      // here whose ID and field name differ beyond case and underscores, so they must be kept in
      // step by hand.
      id = R.id.gl_ve;
      Guideline guidelineVerticalEnd = ViewBindings.findChildViewById(rootView, id);
      if (guidelineVerticalEnd == null) {
        break missingId;
      }

      id = R.id.gl_vs;
      Guideline guidelineVerticalStart = ViewBindings.findChildViewById(rootView, id);
      if (guidelineVerticalStart == null) {
        break missingId;
      }

      id = R.id.headerAdvancedOptions;
      LinearLayout headerAdvancedOptions = ViewBindings.findChildViewById(rootView, id);
      if (headerAdvancedOptions == null) {
        break missingId;
      }

      id = R.id.headerWindowsCustomization;
      LinearLayout headerWindowsCustomization = ViewBindings.findChildViewById(rootView, id);
      if (headerWindowsCustomization == null) {
        break missingId;
      }

      id = R.id.ivExpandIcon;
      ImageView ivExpandIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandIcon == null) {
        break missingId;
      }

      id = R.id.ivExpandIconAdvanced;
      ImageView ivExpandIconAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandIconAdvanced == null) {
        break missingId;
      }

      // mainView is found like any other child, so it must be a descendant of the root card; a
      // layout whose root itself carried this ID would not match, because the root is skipped.
      id = R.id.mainView;
      ConstraintLayout mainView = ViewBindings.findChildViewById(rootView, id);
      if (mainView == null) {
        break missingId;
      }

      id = R.id.partition_table_spinner;
      Spinner partitionTableSpinner = ViewBindings.findChildViewById(rootView, id);
      if (partitionTableSpinner == null) {
        break missingId;
      }

      // Only the container's presence is checked; whether a fragment has been placed in it does
      // not affect binding.
      id = R.id.progressView;
      FragmentContainerView progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.spacer1;
      Space spacer1 = ViewBindings.findChildViewById(rootView, id);
      if (spacer1 == null) {
        break missingId;
      }

      id = R.id.spacer2;
      Space spacer2 = ViewBindings.findChildViewById(rootView, id);
      if (spacer2 == null) {
        break missingId;
      }

      id = R.id.spacer3;
      Space spacer3 = ViewBindings.findChildViewById(rootView, id);
      if (spacer3 == null) {
        break missingId;
      }

      id = R.id.spacer4;
      Space spacer4 = ViewBindings.findChildViewById(rootView, id);
      if (spacer4 == null) {
        break missingId;
      }

      id = R.id.tv_boot_selection;
      TextView tvBootSelection = ViewBindings.findChildViewById(rootView, id);
      if (tvBootSelection == null) {
        break missingId;
      }

      id = R.id.tv_cluster_size;
      TextView tvClusterSize = ViewBindings.findChildViewById(rootView, id);
      if (tvClusterSize == null) {
        break missingId;
      }

      id = R.id.tv_file;
      TextView tvFile = ViewBindings.findChildViewById(rootView, id);
      if (tvFile == null) {
        break missingId;
      }

      id = R.id.tv_file_system;
      TextView tvFileSystem = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSystem == null) {
        break missingId;
      }

      id = R.id.tv_iso_file;
      TextView tvIsoFile = ViewBindings.findChildViewById(rootView, id);
      if (tvIsoFile == null) {
        break missingId;
      }

      id = R.id.tv_iso_label;
      TextView tvIsoLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvIsoLabel == null) {
        break missingId;
      }

      id = R.id.tv_iso_size;
      TextView tvIsoSize = ViewBindings.findChildViewById(rootView, id);
      if (tvIsoSize == null) {
        break missingId;
      }

      id = R.id.tv_label;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      id = R.id.tvMinSpace;
      TextView tvMinSpace = ViewBindings.findChildViewById(rootView, id);
      if (tvMinSpace == null) {
        break missingId;
      }

      id = R.id.tv_partition_table;
      TextView tvPartitionTable = ViewBindings.findChildViewById(rootView, id);
      if (tvPartitionTable == null) {
        break missingId;
      }

      id = R.id.tv_size;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      id = R.id.tvSplitDescription;
      TextView tvSplitDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvSplitDescription == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all 45 child views were found.
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only here, after all 45 lookups, so a root that is not a CardView throws
      // ClassCastException, never the missing-view error.
      return new IsoBurnerBinding((CardView) rootView, bootSelectionSpinner, btnPickIso, btnStart,
          cardAdvancedOptions, cardWindowsCustomization, chkDisableBitlocker, chkLocalAccount,
          chkOnlineAccount, chkPrivacy, chkRegionalOption, chkSpeedMode, chkSplit, chkWin11TPM,
          clusterSizeSpinner, divider1, etLocalUsername, expandableContent,
          expandableContentAdvanced, filesystemSpinner, guidelineVerticalEnd, guidelineVerticalStart,
          headerAdvancedOptions, headerWindowsCustomization, ivExpandIcon, ivExpandIconAdvanced,
          mainView, partitionTableSpinner, progressView, spacer1, spacer2, spacer3, spacer4,
          tvBootSelection, tvClusterSize, tvFile, tvFileSystem, tvIsoFile, tvIsoLabel, tvIsoSize,
          tvLabel, tvMinSpace, tvPartitionTable, tvSize, tvSplitDescription, tvTitle);
    }
    // getResourceName gives the full package:type/entry form, so a missing chkPrivacy is reported
    // as the package name followed by :id/chkPrivacy, which is easier to trace back to the layout
    // than the integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps bind's @NonNull return true for every caller; a
    // caller that must tolerate an incomplete layout has to catch this exception itself.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
