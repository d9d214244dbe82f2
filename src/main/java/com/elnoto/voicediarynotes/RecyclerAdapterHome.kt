/*
 * Binds a list of voice notes into home-screen cards. Each card shows a day header, sync state and
 * duration, and tapping it opens the note in ReadActivity. Each bind reformats the note's
 * timestamp and compares it with the previous item's, so notes share one header only when notes of
 * the same day sit next to each other in the list.
 */
package com.elnoto.voicediarynotes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat

class RecyclerAdapterHome(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<DataItemVoiceNote>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val db: DatabaseHandler = DatabaseHandler(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_home, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ItemHolder
        // This is the day-level key: two notes on the same calendar day format to the same string,
        // which both the header comparison and the today check use.
        val sdf = SimpleDateFormat("dd MMM yyyy, EEEE")
        val dateHere = sdf.format(list[position].timeMilli)

        // The date header is shown only for the first note of each day
        if (position != 0) {
            if (dateHere == sdf.format(list[position - 1].timeMilli)) {
                holder.datecard.visibility = View.GONE
            } else {
                holder.datecard.visibility = View.VISIBLE
            }
        } else {
            holder.datecard.visibility = View.VISIBLE
        }

        // Because formatted strings are compared rather than timestamps, any note from the current
        // calendar day reads as today.
        if (sdf.format(System.currentTimeMillis()) == dateHere) {
            holder.dateTextview.text = activity.getString(R.string.today)
        } else {
            holder.dateTextview.text = dateHere
        }
        holder.textcontentTextview.text = list[position].textContent

        val sdftimehere = SimpleDateFormat("hh:mm aa")
        holder.timeTextview.text = sdftimehere.format(list[position].timeMilli)

        // The clock icon shows while either the voice part or the text part still has sync status
        // 0. The check icon shows only once both are 1.
        if (list[position].voiceSyncstatus == 0 || list[position].textSyncstatus == 0) {
            holder.timeTextview.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_baseline_access_time_24,
                0
            )
        } else if (list[position].voiceSyncstatus == 1 && list[position].textSyncstatus == 1) {
            holder.timeTextview.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_baseline_done_24,
                0
            )
        }

        // duration is in milliseconds. For example, 125000 ms gives 125 s, so minutes is 2 and
        // seconds is 5, shown as 02 : 05 by the two-digit format.
        val dur_seconds = (list[position].duration / 1000) % 60
        val dur_minutes = (list[position].duration / 1000) / 60
        val f: NumberFormat = DecimalFormat("00")

        holder.durationTextview.text =
            f.format(dur_minutes).toString() + " : " + f.format(dur_seconds).toString()

        holder.itemcard.setOnClickListener {
            val intent = Intent(context, ReadActivity::class.java)
            // The note's id is passed under the extra key id so the opened screen can load it.
            intent.putExtra("id", list[position].id)
            context.startActivity(intent)
        }
        // A note with empty text gets the sound-wave icon, and any text hides it.
        if (list[position].textContent == "") {
            holder.soundwaveicon.visibility = View.VISIBLE
        } else {
            holder.soundwaveicon.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Caches the card's views once per inflated item_home layout, so binding doesn't repeat
     * findViewById.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val durationTextview: TextView = view.findViewById(R.id.durationTextview)
        val textcontentTextview: TextView = view.findViewById(R.id.textcontentTextview)
        val timeTextview: TextView = view.findViewById(R.id.timeTextview)
        val dateTextview: TextView = view.findViewById(R.id.dateTextview)
        val soundwaveicon: ImageView = view.findViewById(R.id.soundwaveicon)
        val datecard: MaterialCardView = view.findViewById(R.id.datecard)
        val itemcard: MaterialCardView = view.findViewById(R.id.itemcard)

    }
}
