/*
 * Shows the user's encounter matches and status. On first creation it starts DownloadService and
 * shows the refreshing spinner, and a SharedPreferences listener stops the spinner and shows the
 * relative time of the last encounter update whenever that stored timestamp changes. The match
 * count LiveData from EncounterMatchViewModel drives user_status: a positive count moves a user
 * without a status to exposed, stores that in default preferences and reveals the match card.
 * showUserStatus picks the heading and, for exposed or infected users, builds the statistics list.
 * The service is stopped when the activity is destroyed, except during a configuration change.
 */
package com.veltanix.tc.view

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.card.MaterialCardView
import com.veltanix.tc.R
import com.veltanix.tc.database.EncounterDatabaseViewModelFactory
import com.veltanix.tc.encounterdownload.DownloadService
import com.veltanix.tc.listadapters.AlertListAdapter
import com.veltanix.tc.listadapters.EncounterStatisticsListAdapter
import com.veltanix.tc.util.atMidnight
import com.veltanix.tc.util.UISharedPreferences
import com.veltanix.tc.viewmodels.AlertsActivityViewModel
import com.veltanix.tc.viewmodels.EncounterMatchStatisticsViewModel
import com.veltanix.tc.viewmodels.EncounterMatchStatisticsViewModelFactory
import com.veltanix.tc.viewmodels.EncounterMatchViewModel

import java.util.Calendar
import java.util.Date

class AlertsActivity : AppCompatActivity() {

    /**
     * The ViewModel survives rotation, so its hasUpdated flag keeps the download from starting
     * again when the activity is recreated.
     */
    private val alertsActivityViewModel: AlertsActivityViewModel by viewModels()
    private lateinit var swipeRefreshLayout : SwipeRefreshLayout
    lateinit var lastEncounterUpdate: TextView
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to registered
     * listeners.
     */
    private val encounterUpdateOnSharedPreferenceChangeListener = EncounterUpdateOnSharedPreferenceChangeListener()

    inner class EncounterUpdateOnSharedPreferenceChangeListener() : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            // Update the UI when the time of the last encounter update changes
            if (key == UISharedPreferences.LAST_ENCOUNTER_UPDATE_STRING) {
                swipeRefreshLayout.isRefreshing = false
                // Null preferences and a missing value both give 0, which is shown as "never".
                val lastEncounterUpdateTime = sharedPreferences?.getLong(UISharedPreferences.LAST_ENCOUNTER_UPDATE_STRING,0) ?: 0
                if (lastEncounterUpdateTime == 0L) {
                    lastEncounterUpdate.text = getString(R.string.last_encounter_update, "never")
                } else {
                    // With MINUTE_IN_MILLIS resolution, a timestamp five minutes before now
                    // renders as a phrase like "5 minutes ago", and seconds are dropped.
                    lastEncounterUpdate.text = getString(R.string.last_encounter_update,
                        DateUtils.getRelativeTimeSpanString(lastEncounterUpdateTime, Calendar.getInstance().timeInMillis,  DateUtils.MINUTE_IN_MILLIS))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerts)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        lastEncounterUpdate = findViewById(R.id.last_encounter_update)
        swipeRefreshLayout = findViewById(R.id.swiperefresh)
        // Pull-to-refresh starts another download, and the spinner stays until the listener sees a
        // changed timestamp.
        swipeRefreshLayout.setOnRefreshListener {
            downloadEncounters()
        }

        val uiSharedPreferences = getSharedPreferences(UISharedPreferences.UI_SHARED_PREFERENCES, Context.MODE_PRIVATE)

        // A null value means the ViewModel is new, so this is a first start; after rotation the
        // value is true and no download starts.
        if (alertsActivityViewModel.hasUpdated.value== null || alertsActivityViewModel.hasUpdated.value == false) {
            swipeRefreshLayout.isRefreshing = true
            downloadEncounters()
            alertsActivityViewModel.hasUpdated.value = true
        }

        // Get a new or existing ViewModel from the ViewModelProvider.
        val factory = EncounterDatabaseViewModelFactory.getInstance(applicationContext)
        val encounterMatchViewModel = ViewModelProvider(this,factory).get(EncounterMatchViewModel::class.java)

        val encounterMatchCount = this.findViewById<TextView>(R.id.match_count);

        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Read before the observer and showUserStatus, which both branch on it; STATUS_NONE is the
        // default when nothing is stored.
        user_status = sharedPreferences.getInt(getString(R.string.user_status_key), STATUS_NONE)

        // A count of 0 or less changes nothing, so the status is never lowered here.
        encounterMatchViewModel.encounterMatchCount.observe(this, Observer { matchCount ->
            // Update the UI
            if (matchCount > 0) {

                // Runs before the text is set so that a user with no status is already
                // STATUS_EXPOSED and gets the exposed plural text below.
                setExposedStatus()
                // Update the count if the user is exposed User
                if (user_status == STATUS_EXPOSED) {
                    encounterMatchCount.text =
                            HtmlCompat.fromHtml(resources.getQuantityString(R.plurals.matches, matchCount, matchCount), 0)
                } else if (user_status == STATUS_INFECTED) {
                    encounterMatchCount.text = HtmlCompat.fromHtml(resources.getQuantityString(R.plurals.self_matches, matchCount, matchCount), 0)
                }

            }

        })

        // Runs once with the stored status; later changes arrive through setExposedStatus.
        showUserStatus()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this,RecyclerView.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        val adapter = AlertListAdapter(this)
        recyclerView.adapter = adapter
        // Null lists are skipped, so the adapter keeps its current items.
        encounterMatchViewModel.allAggregateDataSortedByNew.observe(this, Observer {
            it?.let { adapter.submitList(it) }
        })

        uiSharedPreferences.registerOnSharedPreferenceChangeListener(encounterUpdateOnSharedPreferenceChangeListener)
        // Called once by hand so the label shows the stored time at once instead of waiting for
        // the next change.
        encounterUpdateOnSharedPreferenceChangeListener.onSharedPreferenceChanged(uiSharedPreferences, UISharedPreferences.LAST_ENCOUNTER_UPDATE_STRING)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        val intent = Intent(this, DownloadService::class.java)
        // The download service is stopped when this activity is destroyed, but not on rotation,
        // as the recreated activity does not start it again.
        if (!isChangingConfigurations) stopService(intent)
    }


    /**
     * Holds one of the companion STATUS values; it is loaded from preferences in onCreate and
     * raised to STATUS_EXPOSED by setExposedStatus.
     */
    var user_status : Int = STATUS_NONE
    private fun showUserStatus() {
        val statusTextView = findViewById<TextView>(R.id.user_status_textview)

        // Any other stored value matches no branch and leaves the layout as inflated.
        when (user_status) {
            STATUS_EXPOSED -> {
                statusTextView.text = getString(R.string.user_status_exposed_text)
                statusTextView.setTextColor(Color.RED)
                // Exposed and infected users share the statistics view; only the heading text and
                // colour differ.
                createEncounterMatchStatisticsView()
            }
            STATUS_INFECTED -> {
                statusTextView.text = getString(R.string.user_status_infected_text)
                statusTextView.setTextColor(Color.MAGENTA)
                createEncounterMatchStatisticsView()
            }
            STATUS_NONE -> {
                // Without a status, keep the layout (encounter card view and description) hidden
                val matchCountCardView = findViewById<MaterialCardView>(R.id.match_count_cardview)
                matchCountCardView.visibility = View.GONE
                val description = findViewById<TextView>(R.id.description)
                description.visibility = View.GONE
                // Update the text in the heading
                statusTextView.text = getString(R.string.user_status_none_text)
            }
        }
    }

    /**
     * Only a user without a status is moved to exposed. The card and description hidden by
     * showUserStatus are shown again, and the new status is persisted with apply(), which writes
     * asynchronously. showUserStatus runs on every call, so each positive count update rebuilds
     * the statistics list.
     */
    private fun setExposedStatus() {
        if (user_status == STATUS_NONE) {
            val matchCountCardView = findViewById<MaterialCardView>(R.id.match_count_cardview)
            matchCountCardView.visibility = View.VISIBLE
            findViewById<TextView>(R.id.description).visibility = View.VISIBLE
            user_status = STATUS_EXPOSED
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = sharedPreferences.edit()
            editor.putInt(getString(R.string.user_status_key), user_status)
            editor.apply()
        }
        showUserStatus()
    }

    /**
     * The updating text stays until the preference listener writes the new time.
     */
    fun downloadEncounters() {
        // Triggered from swipe to refresh and on the first start
        val intent = Intent(this, DownloadService::class.java)
        startService(intent)
        lastEncounterUpdate.text = getString(R.string.updating_status)
    }

    fun createEncounterMatchStatisticsView() {
        // Each date comes from a fresh Calendar passed to atMidnight with the offsets -13, -10,
        // -6, -2 and 1, and the list keeps them in that increasing order.
        val twoWeeksAgo = Calendar.getInstance().atMidnight(-13).time
        val oneAndHalfWeeksAgo = Calendar.getInstance().atMidnight(-10).time
        val oneWeekAgo = Calendar.getInstance().atMidnight(-6).time
        val halfWeekAgo = Calendar.getInstance().atMidnight(-2).time
        val tomorrow = Calendar.getInstance().atMidnight(1).time

        val listOfTimestamps = listOf<Date>(twoWeeksAgo, oneAndHalfWeeksAgo, oneWeekAgo, halfWeekAgo, tomorrow)

        // ViewModelProvider returns the existing instance for this activity if there is one, so
        // later calls reuse the first ViewModel and the timestamps it was built with.
        val factory = EncounterMatchStatisticsViewModelFactory(applicationContext, listOfTimestamps)

        // Get a new or existing ViewModel from the ViewModelProvider.
        val encounterMatchStatisticsViewModel = ViewModelProvider(this,factory).get(EncounterMatchStatisticsViewModel::class.java)
        val recyclerView = findViewById<RecyclerView>(R.id.statistics_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The activity is passed as both constructor arguments.
        val adapter = EncounterStatisticsListAdapter(this, this)
        recyclerView.adapter = adapter
        // The statistics are submitted once here rather than observed, so the list changes only
        // when this method runs again.
        adapter.submitList(encounterMatchStatisticsViewModel.encounterMatchStatistics)
        // Show the data
        val description = findViewById<TextView>(R.id.statistics_description)
        description.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Stored under user_status_key in default preferences; STATUS_NONE is also the value read
         * when nothing is stored.
         */
        const val STATUS_NONE = -1
        const val STATUS_INFECTED = 1
        const val STATUS_EXPOSED = 2
    }

}
