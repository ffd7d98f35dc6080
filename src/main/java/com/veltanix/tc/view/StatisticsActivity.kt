/*
 * Shows encounter statistics in a linear RecyclerView: onCreate builds an
 * EncounterStatisticsViewModel from a date window and two level values, then submits its
 * encounterStatistics to the list adapter once.
 */
package com.veltanix.tc.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltanix.tc.R
import com.veltanix.tc.listadapters.EncounterStatisticsListAdapter
import com.veltanix.tc.util.atMidnight
import com.veltanix.tc.viewmodels.EncounterStatisticsViewModel
import com.veltanix.tc.viewmodels.EncounterStatisticsViewModelFactory
import java.util.Calendar

class StatisticsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        setSupportActionBar(findViewById(R.id.toolbar))
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Both window ends come from atMidnight on fresh Calendar instances, offset -6 and 1; the
        // factory takes them as Date via time.
        val from = Calendar.getInstance().atMidnight(-6)
        val to = Calendar.getInstance().atMidnight(1)
        val fromLevel = 6
        val toLevel = 1
        val factory = EncounterStatisticsViewModelFactory(applicationContext, from.time, to.time, fromLevel, toLevel)
        // The provider calls the factory only when this activity has no view model yet, so a
        // retained one keeps its first window.
        val encounterStatisticsViewModel = ViewModelProvider(this, factory).get(EncounterStatisticsViewModel::class.java)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val adapter = EncounterStatisticsListAdapter(this, this)
        recyclerView.adapter = adapter
        adapter.submitList(encounterStatisticsViewModel.encounterStatistics)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts like Back; returning true marks it handled.
        onBackPressed()
        return true
    }

}
