/*
 * Binds the alerts screen layout to typed fields. inflate builds the view tree from
 * R.layout.activity_alerts and hands its root to bind. bind looks up twelve required child views
 * by id and passes them, with the root, to the private constructor. Callers then reach views
 * through getRoot and the final public fields instead of calling findViewById themselves. bind is
 * the only path to the constructor, so an instance exists only when every view was found; a
 * missing one throws instead of leaving a null field.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.veltanix.tc.R;

public final class ActivityAlertsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView lastEncounterUpdate;

  @NonNull
  public final TextView matchCount;

  @NonNull
  public final MaterialCardView matchCountCardview;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final NestedScrollView scrollview;

  @NonNull
  public final TextView statisticsDescription;

  @NonNull
  public final RecyclerView statisticsRecyclerview;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView userStatusTextview;

  /**
   * Reached only from bind after every lookup returned a view, which is what keeps each field
   * non-null.
   */
  private ActivityAlertsBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull TextView description, @NonNull TextView lastEncounterUpdate,
      @NonNull TextView matchCount, @NonNull MaterialCardView matchCountCardview,
      @NonNull RecyclerView recyclerview, @NonNull NestedScrollView scrollview,
      @NonNull TextView statisticsDescription, @NonNull RecyclerView statisticsRecyclerview,
      @NonNull SwipeRefreshLayout swiperefresh, @NonNull MaterialToolbar toolbar,
      @NonNull TextView userStatusTextview) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.description = description;
    this.lastEncounterUpdate = lastEncounterUpdate;
    this.matchCount = matchCount;
    this.matchCountCardview = matchCountCardview;
    this.recyclerview = recyclerview;
    this.scrollview = scrollview;
    this.statisticsDescription = statisticsDescription;
    this.statisticsRecyclerview = statisticsRecyclerview;
    this.swiperefresh = swiperefresh;
    this.toolbar = toolbar;
    this.userStatusTextview = userStatusTextview;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlertsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater applies no parent-based layout params to the root, and
    // attachToParent must stay false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root from it, while
    // false leaves adding the view to the step below.
    View root = inflater.inflate(R.layout.activity_alerts, parent, false);
    // A true flag with a null parent throws NullPointerException at addView, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlertsBinding bind(@NonNull View rootView) {
    // A lookup that finds no view leaves the block with its id for the error below.
    int id;
    // Lookups run in field order, so if several views are missing the error names the first one in
    // that order.
    missingId: {
      id = R.id.appbar;
      // findViewById checks rootView and its descendants; if the view with this id is of another
      // type, the assignment throws ClassCastException.
      AppBarLayout appbar = rootView.findViewById(id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.last_encounter_update;
      TextView lastEncounterUpdate = rootView.findViewById(id);
      if (lastEncounterUpdate == null) {
        break missingId;
      }

      id = R.id.match_count;
      TextView matchCount = rootView.findViewById(id);
      if (matchCount == null) {
        break missingId;
      }

      id = R.id.match_count_cardview;
      MaterialCardView matchCountCardview = rootView.findViewById(id);
      if (matchCountCardview == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = rootView.findViewById(id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.scrollview;
      NestedScrollView scrollview = rootView.findViewById(id);
      if (scrollview == null) {
        break missingId;
      }

      id = R.id.statistics_description;
      TextView statisticsDescription = rootView.findViewById(id);
      if (statisticsDescription == null) {
        break missingId;
      }

      id = R.id.statistics_recyclerview;
      RecyclerView statisticsRecyclerview = rootView.findViewById(id);
      if (statisticsRecyclerview == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swiperefresh = rootView.findViewById(id);
      if (swiperefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.user_status_textview;
      TextView userStatusTextview = rootView.findViewById(id);
      if (userStatusTextview == null) {
        break missingId;
      }

      // A root of any type other than CoordinatorLayout fails this cast with ClassCastException,
      // after all twelve lookups.
      return new ActivityAlertsBinding((CoordinatorLayout) rootView, appbar, description,
          lastEncounterUpdate, matchCount, matchCountCardview, recyclerview, scrollview,
          statisticsDescription, statisticsRecyclerview, swiperefresh, toolbar, userStatusTextview);
    }
    // For example, if every view through last_encounter_update is found but match_count is not, id
    // still holds R.id.match_count and its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
