package com.veltanix.tc.listadapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veltanix.tc.R
import com.veltanix.tc.database.encounter.EncounterAggregateData
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.util.base64String
import com.veltanix.tc.util.timestampString
import com.veltanix.tc.viewmodels.ScanViewModel
import com.veltanix.tc.viewmodels.ScanViewModelFactory
import java.util.Date

/**
 * Adapter to attach an [EncounterAggregateData]-list to a [RecyclerView]. Each item shows the
 * encounter's ids, time and scan count, and below them its scans (those from [from] on, if given).
 * Use [submitList] to update the items.
 */
class EncounterAggregateDataListAdapter(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    private val from: Date?
) : ListAdapter<EncounterAggregateData, EncounterAggregateDataListAdapter.ViewHolder>(DiffCallback()) {

    private val inflater = LayoutInflater.from(context)

    inner class ViewHolder(encounterView: View) : RecyclerView.ViewHolder(encounterView) {
        val encounterTextView: TextView = encounterView.findViewById(R.id.encounter_text)
        val scanRecyclerView: RecyclerView = encounterView.findViewById(R.id.scan_list)
        val scanListAdapter = ScanListAdapter(context)
        var scans: LiveData<List<Scan>>? = null

        init {
            scanRecyclerView.layoutManager = LinearLayoutManager(context)
            scanRecyclerView.adapter = scanListAdapter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(R.layout.item_encounter, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = getItem(position)
        holder.encounterTextView.text = context.resources.getString(
            R.string.encounter_aggregate_string,
            current.tokenHash.base64String(),
            current.rollingId.base64String(),
            current.timestamp?.timestampString(),
            current.numScans
        )

        // One ScanViewModel per token hash and filter, kept in the owner's store under its own key.
        val scanViewModel = ViewModelProvider(viewModelStoreOwner, ScanViewModelFactory(context, from, current.tokenHash))
            .get(current.tokenHash.base64String(-1) + (from?.timestampString() ?: ""), ScanViewModel::class.java)
        // A recycled holder stops following the scans of the item it showed before.
        holder.scans?.removeObservers(lifecycleOwner)
        holder.scans = scanViewModel.scans
        scanViewModel.scans.observe(lifecycleOwner, Observer { holder.scanListAdapter.submitList(it) })
    }

    /**
     * Provide a diff callback, so the list adapter can optimize list for presentation.
     */
    private class DiffCallback : DiffUtil.ItemCallback<EncounterAggregateData>() {

        override fun areItemsTheSame(oldData: EncounterAggregateData, newData: EncounterAggregateData): Boolean {
            return oldData.tokenHash.contentEquals(newData.tokenHash)
        }

        override fun areContentsTheSame(oldData: EncounterAggregateData, newData: EncounterAggregateData): Boolean {
            return oldData == newData
        }
    }
}
