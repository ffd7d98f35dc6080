/*
 * Shows one row per EncounterStatisticsListEntry, giving its date range and an encounter count
 * with a total duration, both taken from the entry's observable duration and count values. Each
 * view holder remembers the entry it is bound to and the two observers it attached, so a rebind
 * can detach them before observing the new entry. The text is rebuilt when either value changes,
 * since either may arrive first. A count of zero collapses the row to zero size instead of
 * removing it from the list. Entries are matched by their from/to period when the list is diffed.
 */
package com.veltanix.tc.listadapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veltanix.tc.R
import com.veltanix.tc.util.periodString
import com.veltanix.tc.viewmodels.EncounterStatisticsListEntry

/**
 * List to display encounter statistics that correspond to a given timespan.
 * @see EncounterStatisticsListEntry
 */
class EncounterStatisticsListAdapter(private val context: Context, private val lifecycleOwner: LifecycleOwner) :
    ListAdapter<EncounterStatisticsListEntry, EncounterStatisticsListAdapter.EncounterStatisticsListEntryViewHolder>(
        DiffCallback()
    ) {

    /**
     * Built once from the adapter's context and reused for every row inflated in
     * onCreateViewHolder.
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * Custom view holder for the custom list.
     */
    inner class EncounterStatisticsListEntryViewHolder(statisticsEntryView: View) :
        RecyclerView.ViewHolder(statisticsEntryView) {

        val layout: LinearLayout = statisticsEntryView.findViewById(R.id.layout)
        val periodView: TextView = statisticsEntryView.findViewById(R.id.period_text)
        val statisticView: TextView = statisticsEntryView.findViewById(R.id.statistic_text)
        // The bound entry and its observers, removed when the holder is bound to another entry.
        var entry: EncounterStatisticsListEntry? = null
        // No-op placeholders keep both observer fields non-null; they are replaced on every bind.
        var durationObserver = Observer<Int> {}
        var countObserver = Observer<Int> {}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EncounterStatisticsListEntryViewHolder {
        val itemView = inflater.inflate(R.layout.item_statistic, parent, false)
        return EncounterStatisticsListEntryViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EncounterStatisticsListEntryViewHolder, position: Int) {
        val current = getItem(position)
        // Detaches from the previously bound entry first, otherwise a recycled holder would keep
        // getting updates from its old entry and overwrite the text of the new one.
        holder.entry?.let { it.duration.removeObserver(holder.durationObserver); it.count.removeObserver(holder.countObserver) }
        holder.entry = current
        // One millisecond is taken off the end so the range stays inside the period; a day from
        // Monday midnight to Tuesday midnight ends at Monday 23:59:59.999 and formats as just
        // Monday.
        holder.periodView.text = DateUtils.formatDateRange(context, current.from.time, current.to.time - 1, 0)

        // Reads the current count when the duration changes; a count not yet known picks the
        // plural form for 0, and a null duration gives an empty period text.
        current.duration.observe(lifecycleOwner, Observer<Int> {
            val count = current.count.value
            val periodString = it?.periodString(context) ?: ""
            holder.statisticView.text =
                context.resources.getQuantityString(R.plurals.encounters_with_duration, count ?: 0, count, periodString)
        }.also { holder.durationObserver = it })

        // Sets both size and text when the count changes, using the latest duration value.
        current.count.observe(lifecycleOwner, Observer<Int> {
            val layoutParams = holder.layout.layoutParams

            // Entries without encounters are collapsed
            if (it > 0) {
                // Restores normal size explicitly because a recycled holder may still carry the
                // zero size from an earlier empty entry.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                holder.layout.layoutParams = layoutParams

                val period = current.duration.value?.periodString(context) ?: ""
                holder.statisticView.text =
                    context.resources.getQuantityString(R.plurals.encounters_with_duration, it, it, period)
            } else {
                // A zero-by-zero row stays in the list but takes no space.
                layoutParams.height = 0
                layoutParams.width = 0
                holder.layout.layoutParams = layoutParams
            }
        }.also { holder.countObserver = it })
    }

    /**
     * Provide a diff callback, so the list adapter can optimize list for presentation.
     */
    private class DiffCallback : DiffUtil.ItemCallback<EncounterStatisticsListEntry>() {

        override fun areItemsTheSame(
            oldEncounter: EncounterStatisticsListEntry,
            newEncounter: EncounterStatisticsListEntry
        ): Boolean {
            // Two entries are the same item when they cover the same period, even if their
            // statistics differ.
            return (oldEncounter.from == newEncounter.from && oldEncounter.to == newEncounter.to)
        }

        override fun areContentsTheSame(
            oldEncounter: EncounterStatisticsListEntry,
            newEncounter: EncounterStatisticsListEntry
        ): Boolean {
            // Relies on the entry's equals to decide whether the row must be rebound.
            return oldEncounter == newEncounter
        }
    }
}
