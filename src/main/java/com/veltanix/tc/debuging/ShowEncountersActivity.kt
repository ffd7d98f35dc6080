/*
 * Debug screen that lists encounter aggregates from the database and shows scan counts, with an
 * optional filter whose start time is held in `from`. onCreate wires the unfiltered scan count,
 * the toolbar title and the list, and recreateList rebuilds the adapter and the filtered
 * ViewModels whenever `from` changes. Both scan-count observers feed updateScanCount, which shows
 * the filtered count only while `from` is set. A menu entry opens NewEncounterActivity, and
 * onActivityResult turns the returned string into an encounter, scan and match that share the same
 * bytes.
 */
package com.veltanix.tc.debuging

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltanix.tc.R
import com.veltanix.tc.database.EncounterDatabase
import com.veltanix.tc.database.EncounterDatabaseViewModelFactory
import com.veltanix.tc.database.encounter.Encounter
import com.veltanix.tc.database.encounter.EncounterRepository
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.database.match.EncounterMatch
import com.veltanix.tc.database.match.EncounterMatchRepository
import com.veltanix.tc.listadapters.EncounterAggregateDataListAdapter
import com.veltanix.tc.util.TraceServiceData
import com.veltanix.tc.util.base64String
import com.veltanix.tc.util.timestampString
import com.veltanix.tc.viewmodels.EncounterAggregateDataViewModel
import com.veltanix.tc.viewmodels.EncounterMatchViewModel
import com.veltanix.tc.viewmodels.EncounterViewModelFactory
import com.veltanix.tc.viewmodels.ScanViewModel
import com.veltanix.tc.viewmodels.ScanViewModelFactory
import java.util.Calendar
import java.util.Date

class ShowEncountersActivity : AppCompatActivity() {

    /**
     * Sent with startActivityForResult and checked in onActivityResult, so only replies from
     * NewEncounterActivity are handled here.
     */
    private val newEncounterActivityRequestCode = 1
    val database = EncounterDatabase.getInstance(this)
    /**
     * Both repositories are built when the activity is constructed; onActivityResult calls them
     * directly for its duplicate checks.
     */
    private val repository = EncounterRepository.getInstance(database)
    private val matchRepository = EncounterMatchRepository.getInstance(database)

    private lateinit var recyclerView: RecyclerView

    private lateinit var scanViewModel: ScanViewModel
    private lateinit var scanViewModelFiltered: ScanViewModel
    private lateinit var encounterAggregateDataViewModel: EncounterAggregateDataViewModel
    private lateinit var encounterMatchViewModel: EncounterMatchViewModel

    private var scanCountView: TextView? = null

    /**
     * Null means unfiltered; otherwise it holds the time the filter was switched on and is passed
     * to the adapter and ViewModel factories.
     */
    private var from: Date? = null
    /**
     * Stays null until onCreateOptionsMenu runs, so icon updates use safe calls.
     */
    private var toggleItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_encounters)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Uses the same key that recreateList uses while `from` is null, so in that state both
        // scan fields refer to one cached ViewModel.
        scanViewModel = ViewModelProvider(this, ScanViewModelFactory(this)).get("", ScanViewModel::class.java)

        scanViewModel.scanCount.observe(this, Observer { scanCnt ->
            scanCnt?.let {
                updateScanCount(scanCnt)
            }
        })

        // Get a handle to the RecyclerView.
        recyclerView = findViewById(R.id.recyclerview)

        // Create a layout manager.
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Create a recycler divider that is visible between list elements.
        val dividerItemDecoration = DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
        )

        // Add the divider to the recycler.
        recyclerView.addItemDecoration(dividerItemDecoration)

        recreateList()

        scanCountView = findViewById(R.id.scan_count)

        // If liveRID is null, no observer is attached and the title keeps its default; otherwise
        // the title shows the own rolling id in base64 or a tracing-disabled text.
        TraceServiceData.liveRID?.observe(this, Observer{ id ->
            supportActionBar?.title = if (id != null) {
                getString(R.string.own_rolling_id, id.base64String())
            }
            else {
                getString(R.string.tracing_disabled)
            }
        })

        encounterMatchViewModel = ViewModelProvider(this, EncounterDatabaseViewModelFactory(this)).get(EncounterMatchViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_show_encounters, menu)
        toggleItem = menu?.findItem(R.id.action_filter)
        // Adds a test encounter: onActivityResult stores what NewEncounterActivity returns.
        menu?.add(R.string.new_encounter)?.setOnMenuItemClickListener {
            startActivityForResult(Intent(this, NewEncounterActivity::class.java), newEncounterActivityRequestCode)
            true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_filter ->  {
                toggleFilter()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    /**
     * With a filter active, a filtered count of 3 and a total of 10 give the filtered string with
     * 3, 10 and the start timestamp; a filtered count not yet emitted shows as 0.
     */
    private fun updateScanCount(scanCount: Int) {
        from?.let{
            scanCountView?.text = getString(R.string.scan_count_filtered, scanViewModelFiltered.scanCount.value ?: 0, scanCount, it.timestampString())
        } ?: run{
            scanCountView?.text = getString(R.string.scan_count, scanCount)
        }
    }

    /**
     * Called from onCreate and on every filter toggle; each call creates a new adapter and
     * registers new observers for the current `from`.
     */
    private fun recreateList() {
        // Add an adapter that knows how to consume the list that's coming from the database.
        val adapter = EncounterAggregateDataListAdapter(
                this,
                this,
                this,
                from
        )
        recyclerView.adapter = adapter

        // The key is the filter timestamp, so each filter start gets its own ViewModel while
        // turning the filter off reuses the unfiltered key.
        scanViewModelFiltered = ViewModelProvider(this, ScanViewModelFactory(this, from)).get(
                from?.timestampString() ?: "",
                ScanViewModel::class.java
        )

        // Register an observer that gets called whenever the aggregate data in the database changes.
        encounterAggregateDataViewModel = ViewModelProvider(this, EncounterViewModelFactory(this, from)).get(
                from?.timestampString() ?: "",
                EncounterAggregateDataViewModel::class.java
        )

        encounterAggregateDataViewModel.aggregateData.observe(this, Observer { encounters ->
            encounters?.let { adapter.submitList(it) }})

        // A change in the filtered count re-renders with the current total; nothing is shown until
        // the total has a value.
        scanViewModelFiltered.scanCount.observe(this, Observer{ size->
            size?.let{
                scanViewModel.scanCount.value?.let { updateScanCount(it) }
            }
        })
    }

    /**
     * Switching on stamps the current time, so the list and counts start from that moment; the
     * icon reflects the new state.
     */
    private fun toggleFilter() {
        if (from == null) {
            from = Calendar.getInstance().time
            recreateList()
            toggleItem?.setIcon(R.drawable.ic_filter)
        } else {
            from = null
            recreateList()
            toggleItem?.setIcon(R.drawable.ic_filter_outline)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == newEncounterActivityRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                data?.getStringExtra(NewEncounterActivity.EXTRA_REPLY)?.let {
                    val fakedata = it.toByteArray()

                    // An encounter is stored only when none exists for this token hash, and the
                    // same bytes fill all three byte fields.
                    if(this.repository.getEncounterByTokenHash(fakedata)==null) {
                        val time = Calendar.getInstance().time
                        val encounter = Encounter(fakedata, fakedata, fakedata, time)
                        encounterAggregateDataViewModel.insert(encounter)
                    }
                    // The flag defaults to false, so a scan is recorded unless the reply
                    // explicitly asks to skip it.
                    if(!data.getBooleanExtra(NewEncounterActivity.NOSCAN_REPLY, false)) {
                        val time = Calendar.getInstance().time
                        val scan = Scan(fakedata, time, null, null, null)

                        scanViewModel.insert(scan)
                    }
                    // A match is added only when none exists for the token hash and the reply sets
                    // the match flag.
                    if(matchRepository.getEncounterMatchByTokenHash(fakedata)==null) {
                        if(data.getBooleanExtra(NewEncounterActivity.MATCH_REPLY, false)) {
                            val match = EncounterMatch(fakedata, fakedata, 0)
                            encounterMatchViewModel.insert(match)
                        }

                    }
                }
            } else {
                // Any result other than RESULT_OK for this request, such as a cancel, stores
                // nothing and shows this message.
                Toast.makeText(
                    applicationContext,
                    R.string.empty_not_saved,
                    Toast.LENGTH_LONG).show()
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
