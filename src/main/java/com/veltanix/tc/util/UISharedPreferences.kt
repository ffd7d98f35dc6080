package com.veltanix.tc.util

/**
 * These keys and file names are stored on the device, so changing a value loses the data saved
 * under the old one.
 */
object UISharedPreferences {

    // user interface shared preferences
    const val UI_SHARED_PREFERENCES = "userInterface"

    // tutorial state
    const val TUTORIAL_STATE_STRING = "tutorialState"

    enum class TutorialState {
        NOTHING_SHOWN, WELCOME_ACTIVITY_SHOWN, SPOTLIGHT_SHOWN
    }

    // first alert message shown
    const val FIRST_ALERT_MESSAGE_SHOWN_STRING = "firstAlertMessageShownInt"

    // alert logbook time of last encounters update
    const val LAST_ENCOUNTER_UPDATE_STRING = "lastEncounterUpdate"
}
