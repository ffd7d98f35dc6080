/*
 * Shows a form for a new encounter and returns its text and two checkbox states to the activity
 * that started it for a result. Empty text finishes with RESULT_CANCELED and no extras; otherwise
 * RESULT_OK carries all three values.
 */
package com.veltanix.tc.debuging

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.veltanix.tc.R

class NewEncounterActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_encounter)
        setSupportActionBar(findViewById(R.id.toolbar))

        val editEncounterView = findViewById<EditText>(R.id.edit_encounter)
        val button = findViewById<Button>(R.id.button_save)
        val createEncounterMatch = findViewById<CheckBox>(R.id.create_encounter_match)
        val createNoEncounter = findViewById<CheckBox>(R.id.create_no_encounter)

        button.setOnClickListener {
            val replyIntent = Intent()
            // isEmpty treats null and zero-length text as empty, so whitespace alone still counts
            // as an entry.
            if (TextUtils.isEmpty(editEncounterView.text)) {
                setResult(Activity.RESULT_CANCELED, replyIntent)
            } else {
                val encounter = editEncounterView.text.toString()
                replyIntent.putExtra(EXTRA_REPLY, encounter)
                replyIntent.putExtra(MATCH_REPLY, createEncounterMatch.isChecked)
                replyIntent.putExtra(NOSCAN_REPLY, createNoEncounter.isChecked)
                setResult(Activity.RESULT_OK, replyIntent)

            }
            finish()
        }

    }

    /**
     * Keys the caller uses to read the reply; both booleans are set only on the OK path.
     */
    companion object {
        const val EXTRA_REPLY = "com.example.android.encounterlistsql.REPLY"
        const val MATCH_REPLY = "com.example.android.alsocreatematch.REPLY"
        const val NOSCAN_REPLY = "com.example.android.noencounter.REPLY"
    }
}
