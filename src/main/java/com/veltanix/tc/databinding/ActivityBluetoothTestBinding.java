/*
 * Binds the Bluetooth test screen layout to typed fields. inflate builds the tree from
 * R.layout.activity_bluetooth_test, then bind finds three buttons and a toolbar by id and hands
 * them, with the root, to the private constructor. An instance exists only when all four views
 * were found, so callers can use the fields without null checks.
 */
package com.veltanix.tc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veltanix.tc.R;

public final class ActivityBluetoothTestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button advertiseButton;

  @NonNull
  public final Button scanButton;

  @NonNull
  public final Button startAll;

  @NonNull
  public final Toolbar toolbar;

  private ActivityBluetoothTestBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button advertiseButton, @NonNull Button scanButton, @NonNull Button startAll,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.advertiseButton = advertiseButton;
    this.scanButton = scanButton;
    this.startAll = startAll;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBluetoothTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBluetoothTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here and attaching happens below; a true flag needs a
    // non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_bluetooth_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBluetoothTestBinding bind(@NonNull View rootView) {
    // A lookup that finds no view leaves the block with its id for the error below.
    int id;
    // The order of lookups decides which id the error reports when more than one view is missing;
    // if both scanButton and toolbar are missing, scanButton is reported.
    missingId: {
      id = R.id.advertiseButton;
      Button advertiseButton = rootView.findViewById(id);
      if (advertiseButton == null) {
        break missingId;
      }

      id = R.id.scanButton;
      Button scanButton = rootView.findViewById(id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.startAll;
      Button startAll = rootView.findViewById(id);
      if (startAll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException even though all
      // four children were found.
      return new ActivityBluetoothTestBinding((ConstraintLayout) rootView, advertiseButton,
          scanButton, startAll, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
