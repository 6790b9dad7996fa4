package com.garmeza.warrantynote.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device

/**
 * Devices grouped by room, a header row per room; clicking a header calls onRoomClick, and a
 * collapsed room keeps its header but hides its devices. Rooms keep the order in which they first
 * appear in the submitted list, and devices keep the list's order inside their room.
 */
class RegistryGroupedDeviceAdapter(
    private val unassignedLabel: String,
    private val headerLabel: (String, Int) -> String,
    private val onRoomClick: (String) -> Unit,
    private val onClick: (Device) -> Unit,
    onEdit: (Device) -> Unit,
    onDelete: (Device) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Only its DeviceHolder is used, so the cards look and act as in DeviceAdapter. */
    private val cards = DeviceAdapter(onEdit, onDelete)
    private val collapsedRooms = mutableSetOf<String>()
    private var devices: List<Device> = emptyList()
    private val rows = mutableListOf<Any>()

    private class Header(val room: String, val count: Int)

    fun submitGrouped(list: List<Device>) {
        devices = list
        rows.clear()
        list.groupBy { it.room.ifBlank { unassignedLabel } }.forEach { (room, members) ->
            rows.add(Header(room, members.size))
            if (room !in collapsedRooms) rows.addAll(members)
        }
        notifyDataSetChanged()
    }

    fun toggleRoom(room: String) {
        if (!collapsedRooms.remove(room)) collapsedRooms.add(room)
        submitGrouped(devices)
    }

    override fun getItemViewType(position: Int): Int =
        if (rows[position] is Header) TYPE_HEADER else TYPE_DEVICE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.widget_room_list_header, parent, false))
        } else {
            cards.DeviceHolder(inflater.inflate(R.layout.widget_device_card, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Header -> (holder as HeaderHolder).bind(row)
            is Device -> {
                (holder as DeviceAdapter.DeviceHolder).bind(row)
                holder.itemView.setOnClickListener { onClick(row) }
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    private inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(header: Header) {
            itemView.findViewById<TextView>(R.id.tv_room_header).text =
                headerLabel(header.room, header.count)
            // ▸ collapsed, ▾ expanded
            itemView.findViewById<TextView>(R.id.tv_room_count).text =
                if (header.room in collapsedRooms) "▸" else "▾"
            itemView.setOnClickListener { onRoomClick(header.room) }
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_DEVICE = 1
    }
}
