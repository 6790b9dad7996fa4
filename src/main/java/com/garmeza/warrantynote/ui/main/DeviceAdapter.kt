/*
 * Flattens a list of devices into one RecyclerView list of section headers and device cards,
 * grouped either by room or by purchase month. submitGroupedList sorts the devices and rebuilds
 * the private rows list, adding a header row each time the group changes, then refreshes the whole
 * list. submitList is the same call fixed to room grouping. getItemViewType, onCreateViewHolder
 * and onBindViewHolder all read rows by position, so each row's kind decides both the layout that
 * is inflated and the holder cast used to bind it. Edit and delete taps on a card go back out
 * through the two constructor callbacks.
 */
package com.garmeza.warrantynote.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus

/**
 * The callbacks receive the Device of the card whose edit or delete action was tapped. The adapter
 * does not act on that device itself.
 */
class DeviceAdapter(
    private val onEdit: (Device) -> Unit,
    private val onDelete: (Device) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for every position-based override. submitGroupedList is the only place it is
     * written, and it replaces the list wholesale.
     */
    private val rows = mutableListOf<DeviceListRow>()

    fun submitGroupedList(devices: List<Device>, sortMode: DeviceListSortMode) {
        // Clearing first makes each call a full rebuild, so an empty devices list leaves no rows
        // at all, not even headers.
        rows.clear()
        when (sortMode) {
            DeviceListSortMode.BY_ROOM -> {
                // Blank keys map to "\uffff" so they sort after all others
                val sorted = devices.sortedWith(
                    compareBy(
                        { it.room.ifBlank { "\uffff" } },
                        { it.name }
                    )
                )
                // A header is added only when a device's room label differs from the previous
                // device's. This works because the sort above keeps equal rooms adjacent, and it
                // puts all blank rooms together at the end.
                var lastHeader: String? = null
                for (device in sorted) {
                    val room = device.room.ifBlank { "未分区" }
                    if (room != lastHeader) {
                        lastHeader = room
                        // The count scans the whole sorted list for the same label, so the header
                        // shows the group size. For example, three devices in one room give one
                        // header with count 3, followed by three item rows.
                        val count = sorted.count { it.room.ifBlank { "未分区" } == room }
                        rows.add(DeviceListRow.RoomHeader(room, count))
                    }
                    rows.add(DeviceListRow.Item(device))
                }
            }
            DeviceListSortMode.BY_EXPIRY -> {
                val sorted = devices.sortedWith(
                    compareBy(
                        { purchaseMonthKey(it).ifBlank { "\uffff" } },
                        { it.warrantyEndDate().ifBlank { "\uffff" } },
                        { it.name }
                    )
                )
                var lastHeader: String? = null
                for (device in sorted) {
                    // Devices with no usable purchase month share the MONTH_UNKNOWN label. Because
                    // their key sorted last, they form one final group.
                    val month = purchaseMonthLabel(device)
                    if (month != lastHeader) {
                        lastHeader = month
                        // Unlike room headers, month headers carry no count.
                        rows.add(DeviceListRow.MonthHeader(month))
                    }
                    rows.add(DeviceListRow.Item(device))
                }
            }
        }
        // Refreshes the whole list, because the rows were rebuilt with no diff against the
        // previous contents.
        notifyDataSetChanged()
    }

    /**
     * Uses the first seven characters of purchaseDate as the month key. A value shorter than seven
     * characters gives an empty key, which purchaseMonthLabel turns into MONTH_UNKNOWN. Ordering
     * follows plain string comparison of these prefixes.
     */
    private fun purchaseMonthKey(device: Device): String {
        val date = device.purchaseDate
        return if (date.length >= 7) date.substring(0, 7) else ""
    }

    private fun purchaseMonthLabel(device: Device): String {
        val key = purchaseMonthKey(device)
        return if (key.isBlank()) MONTH_UNKNOWN else key
    }

    /**
     * Keeps room grouping as the default for callers that pass no sort mode.
     */
    fun submitList(newList: List<Device>) {
        submitGroupedList(newList, DeviceListSortMode.BY_ROOM)
    }

    /**
     * onBindViewHolder casts the holder by row kind, so it depends on this mapping from row kind
     * to view type staying in step with onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is DeviceListRow.RoomHeader -> TYPE_ROOM_HEADER
        is DeviceListRow.MonthHeader -> TYPE_MONTH_HEADER
        is DeviceListRow.Item -> TYPE_DEVICE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than the two header types inflates a device card, which covers
        // TYPE_DEVICE.
        return when (viewType) {
            TYPE_ROOM_HEADER -> RoomHeaderHolder(
                inflater.inflate(R.layout.widget_room_list_header, parent, false)
            )
            TYPE_MONTH_HEADER -> MonthHeaderHolder(
                inflater.inflate(R.layout.widget_month_list_header, parent, false)
            )
            else -> DeviceHolder(inflater.inflate(R.layout.widget_device_card, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because RecyclerView supplies a holder that was created for the view type
        // getItemViewType returned for this position.
        when (val row = rows[position]) {
            is DeviceListRow.RoomHeader -> (holder as RoomHeaderHolder).bindRow(row.room, row.count)
            is DeviceListRow.MonthHeader -> (holder as MonthHeaderHolder).bind(row.month)
            is DeviceListRow.Item -> (holder as DeviceHolder).bind(row.device)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Sentinel month value returned for an empty key. MonthHeaderHolder swaps it for a localized
     * string resource before display.
     */
    private val MONTH_UNKNOWN = "__unknown_month__"

    /**
     * Because the class is sealed, the when expressions over rows need no else branch.
     */
    private sealed class DeviceListRow {
        data class RoomHeader(val room: String, val count: Int) : DeviceListRow()
        data class MonthHeader(val month: String) : DeviceListRow()
        data class Item(val device: Device) : DeviceListRow()
    }

    inner class RoomHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looks up both views on every bind instead of caching them in fields.
         */
        fun bindRow(room: String, count: Int) {
            itemView.findViewById<TextView>(R.id.tv_room_header).text = room
            itemView.findViewById<TextView>(R.id.tv_room_count).text =
                itemView.context.getString(R.string.devices_room_count_fmt, count)
        }
    }

    inner class MonthHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(month: String) {
            // Replaces the sentinel with a localized label. Any other month key is shown as it is.
            val label = if (month == MONTH_UNKNOWN) {
                itemView.context.getString(R.string.devices_month_header_unknown)
            } else {
                month
            }
            itemView.findViewById<TextView>(R.id.tv_month_header).text = label
        }
    }

    /**
     * View lookups happen once per holder. bind then sets every text and visibility, because a
     * recycled holder still shows the previous device's values.
     */
    inner class DeviceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        private val tvBrandModel: TextView = itemView.findViewById(R.id.tv_brand_model)
        private val tvTagRoom: TextView = itemView.findViewById(R.id.tv_tag_room)
        private val tvTagCategory: TextView = itemView.findViewById(R.id.tv_tag_category)
        private val tvTagPrice: TextView = itemView.findViewById(R.id.tv_tag_price)
        private val tvWarrantyEnd: TextView = itemView.findViewById(R.id.tv_warranty_end)
        private val tvInfoPurchase: TextView = itemView.findViewById(R.id.tv_info_purchase)
        private val tvInfoWarranty: TextView = itemView.findViewById(R.id.tv_info_warranty)
        private val tvInfoSerial: TextView = itemView.findViewById(R.id.tv_info_serial)
        private val tvActionEdit: TextView = itemView.findViewById(R.id.tv_action_edit)
        private val tvActionDelete: TextView = itemView.findViewById(R.id.tv_action_delete)

        private val ctx: Context = itemView.context

        fun bind(device: Device) {
            tvName.text = device.name

            // Adds " · " only when both brand and model are present. With one of them it is shown
            // alone; with neither the line is hidden just below.
            tvBrandModel.text = buildString {
                if (device.brand.isNotBlank()) append(device.brand)
                if (device.model.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(device.model)
                }
            }
            tvBrandModel.isVisible = tvBrandModel.text.isNotBlank()

            val status = device.warrantyStatus()
            // UNKNOWN reuses the expired styling, but the badge is hidden for that status right
            // after.
            val (bgRes, colorRes, labelRes) = when (status) {
                WarrantyStatus.ACTIVE ->
                    Triple(R.drawable.bg_device_status, R.color.brand_dark, R.string.device_card_status_active)
                WarrantyStatus.EXPIRING_SOON ->
                    Triple(R.drawable.bg_device_status_warn, R.color.error, R.string.device_card_status_expiring)
                WarrantyStatus.EXPIRED ->
                    Triple(R.drawable.bg_device_status_expired, R.color.text_hint, R.string.device_card_status_expired)
                WarrantyStatus.UNKNOWN ->
                    Triple(R.drawable.bg_device_status_expired, R.color.text_hint, R.string.device_card_status_expired)
            }
            tvStatus.setBackgroundResource(bgRes)
            tvStatus.setTextColor(ctx.getColor(colorRes))
            tvStatus.text = ctx.getString(labelRes)
            tvStatus.isVisible = status != WarrantyStatus.UNKNOWN

            tvTagRoom.text = device.room
            tvTagRoom.isVisible = device.room.isNotBlank()

            tvTagCategory.text = device.category
            tvTagCategory.isVisible = device.category.isNotBlank()

            val priceText = device.priceTagText()
            tvTagPrice.text = priceText
            tvTagPrice.isVisible = priceText.isNotBlank()

            val endText = device.warrantyEndDate()
            val days = device.daysUntilExpiry()
            // A non-negative day count uses the format that includes days remaining. A negative or
            // null count falls back to the end date alone. A blank end date hides the view.
            tvWarrantyEnd.text = when {
                endText.isBlank() -> ""
                days != null && days >= 0 ->
                    ctx.getString(R.string.device_policy_days_fmt, endText, days)
                endText.isNotBlank() ->
                    ctx.getString(R.string.device_warranty_end_fmt, endText)
                else -> ""
            }
            tvWarrantyEnd.isVisible = endText.isNotBlank()

            tvInfoPurchase.text = if (device.purchaseDate.isNotBlank())
                ctx.getString(R.string.device_card_purchase_fmt, device.purchaseDate) else ""
            tvInfoPurchase.isVisible = device.purchaseDate.isNotBlank()

            // A warrantyMonths of zero or less hides the warranty line.
            tvInfoWarranty.text = if (device.warrantyMonths > 0)
                ctx.getString(R.string.device_card_warranty_fmt, device.warrantyMonths) else ""
            tvInfoWarranty.isVisible = device.warrantyMonths > 0

            tvInfoSerial.text = if (device.serial.isNotBlank())
                ctx.getString(R.string.device_card_serial_fmt, device.serial) else ""
            tvInfoSerial.isVisible = device.serial.isNotBlank()

            tvActionEdit.text = ctx.getString(R.string.device_card_action_edit)
            // The listeners are set again on every bind, so each lambda captures the device
            // currently shown rather than one from an earlier bind.
            tvActionEdit.setOnClickListener { onEdit(device) }

            tvActionDelete.text = ctx.getString(R.string.device_card_action_delete)
            tvActionDelete.setOnClickListener { onDelete(device) }
        }
    }

    private companion object {
        /**
         * View type ids; they only need to differ from one another.
         */
        const val TYPE_ROOM_HEADER = 0
        const val TYPE_MONTH_HEADER = 1
        const val TYPE_DEVICE = 2
    }
}
