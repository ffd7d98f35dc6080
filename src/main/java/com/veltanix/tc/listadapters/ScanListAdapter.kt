/*
 * Shows a list of Scan records, one line of text per scan, updated through submitList. A scan
 * without an RSSI value shows only its timestamp; otherwise the timestamp is shown along with
 * distance, RSSI and transmit RSSI. Scans are matched by the contents of their token hash when the
 * list is diffed.
 */
package com.veltanix.tc.listadapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veltanix.tc.R
import com.veltanix.tc.database.encounter.Scan
import com.veltanix.tc.util.timestampString

/**
 * Adapter to attach a [Scan]-list to a [RecyclerView].
 * Use [submitList] to update the items.
 */
class ScanListAdapter(private val context: Context) :
    ListAdapter<Scan, ScanListAdapter.ViewHolder>(DiffCallback()) {

    /**
     * Created once and reused for every inflated row.
     */
    private val inflater = LayoutInflater.from(context)

    inner class ViewHolder(encounterView: View) : RecyclerView.ViewHolder(encounterView) {
        val scanTextView: TextView = encounterView.findViewById(R.id.scan_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(R.layout.item_scan, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = getItem(position)
        val timestamp = current.timestamp.timestampString()
        // A null rssi means there is no signal data to show, so the row falls back to the
        // timestamp alone.
        holder.scanTextView.text = if (current.rssi == null) {
            timestamp
        } else {
            context.resources.getString(
                R.string.encounter_string,
                timestamp,
                current.distance,
                current.rssi,
                current.rssiTx
            )
        }
    }

    /**
     * Provide a diff callback, so the list adapter can optimize list for presentation.
     */
    private class DiffCallback : DiffUtil.ItemCallback<Scan>() {

        override fun areItemsTheSame(oldScan: Scan, newScan: Scan): Boolean {
            // contentEquals compares the hash bytes; == on arrays compares references, so two
            // scans with equal hashes would be treated as different items.
            return oldScan.tokenHash.contentEquals(newScan.tokenHash)
        }

        override fun areContentsTheSame(oldScan: Scan, newScan: Scan): Boolean {
            // Uses Scan's equals to decide whether the row must be redrawn.
            return oldScan == newScan
        }
    }
}
