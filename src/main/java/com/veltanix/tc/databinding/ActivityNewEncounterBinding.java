/*
 * Binds the new-encounter form layout to typed fields. inflate builds the tree from
 * R.layout.activity_new_encounter, and bind finds a save button, two check boxes, a text field and
 * a toolbar by id, then hands them with the root to the private constructor. An instance is only
 * created when all five views were found, so the form fields can be read without null checks.
 */
package com.veltanix.tc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.veltanix.tc.R;

public final class ActivityNewEncounterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final CheckBox createEncounterMatch;

  @NonNull
  public final CheckBox createNoEncounter;

  @NonNull
  public final EditText editEncounter;

  @NonNull
  public final Toolbar toolbar;

  private ActivityNewEncounterBinding(@NonNull LinearLayout rootView, @NonNull Button buttonSave,
      @NonNull CheckBox createEncounterMatch, @NonNull CheckBox createNoEncounter,
      @NonNull EditText editEncounter, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonSave = buttonSave;
    this.createEncounterMatch = createEncounterMatch;
    this.createNoEncounter = createNoEncounter;
    this.editEncounter = editEncounter;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewEncounterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewEncounterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater only uses the parent for the root's layout params;
    // the explicit addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_new_encounter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewEncounterBinding bind(@NonNull View rootView) {
    // A lookup that finds no view leaves the block with its id for the error below.
    int id;
    // Lookups follow the order button_save, create_encounter_match, create_no_encounter,
    // edit_encounter, toolbar, and the first missing one is the one reported.
    missingId: {
      id = R.id.button_save;
      Button buttonSave = rootView.findViewById(id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.create_encounter_match;
      CheckBox createEncounterMatch = rootView.findViewById(id);
      if (createEncounterMatch == null) {
        break missingId;
      }

      id = R.id.create_no_encounter;
      CheckBox createNoEncounter = rootView.findViewById(id);
      if (createNoEncounter == null) {
        break missingId;
      }

      id = R.id.edit_encounter;
      EditText editEncounter = rootView.findViewById(id);
      if (editEncounter == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root has to be a LinearLayout; another root type fails this cast with
      // ClassCastException.
      return new ActivityNewEncounterBinding((LinearLayout) rootView, buttonSave,
          createEncounterMatch, createNoEncounter, editEncounter, toolbar);
    }
    // getResourceName turns the numeric id into its full resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
