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
import com.veltanix.tc.database.match.EncounterMatchAggregateData
import com.veltanix.tc.util.timestampString

/**
 * Adapter to attach an [EncounterMatchAggregateData]-list (first and last contact of each matched
 * token) to a [RecyclerView].
 * Use [submitList] to update the items.
 */
class AlertListAdapter(private val context: Context) :
    ListAdapter<EncounterMatchAggregateData, AlertListAdapter.ViewHolder>(DiffCallback()) {

    private val inflater = LayoutInflater.from(context)

    inner class ViewHolder(alertView: View) : RecyclerView.ViewHolder(alertView) {
        val alertTextView: TextView = alertView.findViewById(R.id.alert_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(R.layout.item_alert, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = getItem(position)
        holder.alertTextView.text = context.resources.getString(
            R.string.alert_string,
            current.first.timestampString(),
            current.last.timestampString()
        )
    }

    /**
     * Provide a diff callback, so the list adapter can optimize list for presentation.
     */
    private class DiffCallback : DiffUtil.ItemCallback<EncounterMatchAggregateData>() {

        override fun areItemsTheSame(oldData: EncounterMatchAggregateData, newData: EncounterMatchAggregateData): Boolean {
            return oldData.tokenHash.contentEquals(newData.tokenHash)
        }

        override fun areContentsTheSame(oldData: EncounterMatchAggregateData, newData: EncounterMatchAggregateData): Boolean {
            return oldData.tokenHash.contentEquals(newData.tokenHash) &&
                    oldData.first == newData.first && oldData.last == newData.last
        }
    }
}
