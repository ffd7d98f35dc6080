/*
 * Binds the main screen layout to typed fields. inflate builds the tree from
 * R.layout.activity_main, and bind resolves sixteen required views before passing them, with the
 * root, to the private constructor. These include buttons, texts, the app bar and collapsing
 * toolbar, a logo image, a LinearLayout and an extended floating action button. Callers keep the
 * returned object and reach views through its final fields and getRoot. Because only bind
 * constructs it, every field refers to a found view; any missing id throws NullPointerException
 * with that id's resource name.
 */
package com.veltanix.tc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.veltanix.tc.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button alertsButton;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView betaTestInfo;

  @NonNull
  public final Button buttonScanCountInfo;

  @NonNull
  public final Button buttonTanEntry;

  @NonNull
  public final Button buttonTanEntryInfo;

  @NonNull
  public final TextView firstAlertMessage;

  /**
   * Typed as LinearLayout, so the layout's view with id icon must be a LinearLayout or a subclass,
   * or bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout icon;

  @NonNull
  public final Button moreStatisticsButton;

  @NonNull
  public final TextView scanCount;

  @NonNull
  public final NestedScrollView scrollview;

  @NonNull
  public final TextView tanEntryTitle;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  @NonNull
  public final ImageView tracecoronaLogo;

  @NonNull
  public final ExtendedFloatingActionButton tracingButton;

  /**
   * Private, so an instance can only come from bind after all sixteen lookups succeed.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull Button alertsButton,
      @NonNull AppBarLayout appbar, @NonNull TextView betaTestInfo,
      @NonNull Button buttonScanCountInfo, @NonNull Button buttonTanEntry,
      @NonNull Button buttonTanEntryInfo, @NonNull TextView firstAlertMessage,
      @NonNull LinearLayout icon, @NonNull Button moreStatisticsButton,
      @NonNull TextView scanCount, @NonNull NestedScrollView scrollview,
      @NonNull TextView tanEntryTitle, @NonNull MaterialToolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout, @NonNull ImageView tracecoronaLogo,
      @NonNull ExtendedFloatingActionButton tracingButton) {
    this.rootView = rootView;
    this.alertsButton = alertsButton;
    this.appbar = appbar;
    this.betaTestInfo = betaTestInfo;
    this.buttonScanCountInfo = buttonScanCountInfo;
    this.buttonTanEntry = buttonTanEntry;
    this.buttonTanEntryInfo = buttonTanEntryInfo;
    this.firstAlertMessage = firstAlertMessage;
    this.icon = icon;
    this.moreStatisticsButton = moreStatisticsButton;
    this.scanCount = scanCount;
    this.scrollview = scrollview;
    this.tanEntryTitle = tanEntryTitle;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.tracecoronaLogo = tracecoronaLogo;
    this.tracingButton = tracingButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing no parent and false; use the three-argument form when the root needs
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false here, so inflate never adds the view itself; it is added
    // explicitly below, and only when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A lookup that finds no view leaves the block with its id for the error below.
    int id;
    // Sixteen lookups in this order; with several views missing, the message reports only the
    // earliest, e.g. alerts_button before toolbar.
    missingId: {
      id = R.id.alerts_button;
      Button alertsButton = rootView.findViewById(id);
      if (alertsButton == null) {
        break missingId;
      }

      id = R.id.appbar;
      AppBarLayout appbar = rootView.findViewById(id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.beta_test_info;
      TextView betaTestInfo = rootView.findViewById(id);
      if (betaTestInfo == null) {
        break missingId;
      }

      id = R.id.button_scan_count_info;
      Button buttonScanCountInfo = rootView.findViewById(id);
      if (buttonScanCountInfo == null) {
        break missingId;
      }

      id = R.id.button_tan_entry;
      Button buttonTanEntry = rootView.findViewById(id);
      if (buttonTanEntry == null) {
        break missingId;
      }

      id = R.id.button_tan_entry_info;
      Button buttonTanEntryInfo = rootView.findViewById(id);
      if (buttonTanEntryInfo == null) {
        break missingId;
      }

      id = R.id.first_alert_message;
      TextView firstAlertMessage = rootView.findViewById(id);
      if (firstAlertMessage == null) {
        break missingId;
      }

      // findViewById also matches rootView itself, so an id set on the root would satisfy a
      // lookup.
      id = R.id.icon;
      LinearLayout icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.more_statistics_button;
      Button moreStatisticsButton = rootView.findViewById(id);
      if (moreStatisticsButton == null) {
        break missingId;
      }

      id = R.id.scan_count;
      TextView scanCount = rootView.findViewById(id);
      if (scanCount == null) {
        break missingId;
      }

      id = R.id.scrollview;
      NestedScrollView scrollview = rootView.findViewById(id);
      if (scrollview == null) {
        break missingId;
      }

      id = R.id.tan_entry_title;
      TextView tanEntryTitle = rootView.findViewById(id);
      if (tanEntryTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      CollapsingToolbarLayout toolbarLayout = rootView.findViewById(id);
      if (toolbarLayout == null) {
        break missingId;
      }

      id = R.id.tracecoronaLogo;
      ImageView tracecoronaLogo = rootView.findViewById(id);
      if (tracecoronaLogo == null) {
        break missingId;
      }

      id = R.id.tracingButton;
      // Assigning to ExtendedFloatingActionButton throws ClassCastException if the view with id
      // tracingButton is another type, rather than reaching the missing-view error.
      ExtendedFloatingActionButton tracingButton = rootView.findViewById(id);
      if (tracingButton == null) {
        break missingId;
      }

      // The root must itself be a CoordinatorLayout; otherwise this cast throws ClassCastException
      // after the lookups.
      return new ActivityMainBinding((CoordinatorLayout) rootView, alertsButton, appbar,
          betaTestInfo, buttonScanCountInfo, buttonTanEntry, buttonTanEntryInfo, firstAlertMessage,
          icon, moreStatisticsButton, scanCount, scrollview, tanEntryTitle, toolbar, toolbarLayout,
          tracecoronaLogo, tracingButton);
    }
    // Reached only by a break. For example, with all views present except scan_count, id holds
    // R.id.scan_count and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
