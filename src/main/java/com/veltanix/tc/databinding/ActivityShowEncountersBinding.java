/*
 * Binds the show-encounters screen layout to typed fields. inflate builds the tree from
 * R.layout.activity_show_encounters, and bind finds the app bar, a RecyclerView, the scan count
 * text, a NestedScrollView and the toolbar, then passes them with the root to the private
 * constructor. Only bind constructs an instance, and only after all five views were found, so no
 * field is ever null.
 */
package com.veltanix.tc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.veltanix.tc.R;

public final class ActivityShowEncountersBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final TextView scanCount;

  @NonNull
  public final NestedScrollView scrollview;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityShowEncountersBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull RecyclerView recyclerview, @NonNull TextView scanCount,
      @NonNull NestedScrollView scrollview, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.recyclerview = recyclerview;
    this.scanCount = scanCount;
    this.scrollview = scrollview;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShowEncountersBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater creates no layout params for the root, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShowEncountersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_show_encounters, parent, false);
    // When true, the parent must be non-null; addView on null throws NullPointerException before
    // bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShowEncountersBinding bind(@NonNull View rootView) {
    // A lookup that finds no view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = rootView.findViewById(id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      // The view with id recyclerview must be a RecyclerView, or this assignment throws
      // ClassCastException.
      RecyclerView recyclerview = rootView.findViewById(id);
      if (recyclerview == null) {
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

      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout; otherwise the cast throws ClassCastException.
      return new ActivityShowEncountersBinding((CoordinatorLayout) rootView, appbar, recyclerview,
          scanCount, scrollview, toolbar);
    }
    // For example, if appbar and recyclerview are found but scan_count is missing, id holds
    // R.id.scan_count and the exception names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
