package com.veltanix.tc.view

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.util.UISharedPreferences
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Runs the main looper until [done] holds: Room's LiveData and the view models' saves run on other threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("the screen never reached the expected state")
}

/** The texts of all TextViews under [view], in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** What a second launch finds: the tutorial was shown. */
fun tutorialShown(context: Context) = context.getSharedPreferences("userInterface", Context.MODE_PRIVATE).edit()
    .putInt("tutorialState", UISharedPreferences.TutorialState.WELCOME_ACTIVITY_SHOWN.ordinal).commit()

fun repository(context: Context) = EncounterRepository.getInstance(EncounterDatabase.getInstance(context))

/** Stores an encounter as the handshake does; [id] makes its token hash and rolling id unique. */
fun saveEncounter(context: Context, id: Int, time: Date): Encounter =
    Encounter(byteArrayOf(1, id.toByte()), byteArrayOf(2, id.toByte()), byteArrayOf(3, id.toByte()), time)
        .also { repository(context).save(it) }
