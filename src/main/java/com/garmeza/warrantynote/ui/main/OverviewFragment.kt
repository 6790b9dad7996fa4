/*
 * Shows the local device overview tab. After the view exists, it binds the views and registers one
 * shared callback with the device, care-log and repair repositories. Each data change, along with
 * each resume, runs refreshAll. refreshAll reads the device list once and redraws five sections
 * from it: stat counters, today's suggestion rows, the warranty timeline, room groups and the
 * category ledger. Rows and cards call navigation methods on the host through a safe cast to
 * MainActivity, so clicks do nothing under any other host.
 */
package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 总览 Tab（纯本地设备总览）：
 * 统计卡、今日建议、质保时间线、分类账本、房间分组。
 */
class OverviewFragment : Fragment() {

    private lateinit var tvAttentionCount: TextView
    private lateinit var tvDevicesCount: TextView
    private lateinit var tvExpiringCount: TextView
    private lateinit var tvMaintenanceCount: TextView
    private lateinit var tvRepairsCount: TextView
    private lateinit var cardExpiring: View

    private lateinit var llTodaySuggestions: LinearLayout
    private lateinit var llTimelineContainer: LinearLayout
    private lateinit var cardTimelineEmpty: View
    private lateinit var cardTimelineContainer: View
    private lateinit var llCategoryLedger: LinearLayout
    private lateinit var cardCategoryEmpty: View
    private lateinit var llRoomsContainer: LinearLayout
    private lateinit var cardRoomsEmpty: View

    /**
     * displayFmt and isoFmt are shared by every timeline row: isoFmt parses the stored yyyy-MM-dd
     * end date and displayFmt turns it into the on-screen form.
     */
    private val displayFmt = SimpleDateFormat("yyyy年M月d日", Locale.getDefault())
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Kept in a field so observe and unobserve receive the same lambda instance; a Kotlin lambda
     * is equal only to itself, so passing a fresh lambda to unobserve could not match the
     * registered one.
     */
    private val observerCallback: () -> Unit = { refreshAll() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this, view,
            R.drawable.bg_tab_overview,
            R.id.tab_promo_overview,
            R.drawable.img_tab_promo_overview,
            R.string.tab_promo_overview_title,
            R.string.tab_promo_overview_subtitle,
        )
        super.onViewCreated(view, savedInstanceState)
        // bindViews must run before anything calls refreshAll, because every render method writes
        // to lateinit views and would throw UninitializedPropertyAccessException if called
        // earlier.
        bindViews(view)
        setupListeners(view)
        DeviceRepository.observe(observerCallback)
        CareLogRepository.observe(observerCallback)
        RepairRepository.observe(observerCallback)
        // Draws the first frame immediately instead of waiting for a repository change; onResume
        // redraws again right after.
        refreshAll()
    }

    /**
     * Unregistering here stops the repositories from calling refreshAll and writing into views
     * that no longer belong to a live screen.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(observerCallback)
        CareLogRepository.unobserve(observerCallback)
        RepairRepository.unobserve(observerCallback)
    }

    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    private fun bindViews(view: View) {
        applyPageHeader(view, R.drawable.ic_tab_overview, R.string.overview_title, R.string.overview_subtitle)
        view.findViewById<View>(R.id.widget_page_header).visibility = View.GONE

        tvAttentionCount = view.findViewById(R.id.tv_attention_count)
        tvDevicesCount = view.findViewById(R.id.tv_devices_count)
        tvExpiringCount = view.findViewById(R.id.tv_expiring_count)
        tvMaintenanceCount = view.findViewById(R.id.tv_maintenance_count)
        tvRepairsCount = view.findViewById(R.id.tv_repairs_count)
        cardExpiring = view.findViewById(R.id.card_expiring)

        llRoomsContainer = view.findViewById(R.id.ll_rooms_container)
        cardRoomsEmpty = view.findViewById(R.id.card_rooms_empty)

        llTimelineContainer = view.findViewById(R.id.ll_timeline_container)
        cardTimelineEmpty = view.findViewById(R.id.card_timeline_empty)
        cardTimelineContainer = view.findViewById(R.id.card_timeline_container)

        llTodaySuggestions = view.findViewById(R.id.ll_today_suggestions)

        llCategoryLedger = view.findViewById(R.id.ll_category_ledger)
        cardCategoryEmpty = view.findViewById(R.id.card_category_empty)

        view.findViewById<View>(R.id.btn_open_filter).setOnClickListener {
            (activity as? MainActivity)?.navigateToFilterTimer()
        }
    }

    private fun setupListeners(view: View) {
        // Reads the repository again at click time rather than reusing the rendered counter, so
        // the toast-or-navigate decision reflects current data.
        cardExpiring.setOnClickListener {
            val expiring = DeviceRepository.getAll().filter { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
            if (expiring.isEmpty()) {
                Toast.makeText(requireContext(), R.string.overview_toast_no_expiring, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            (activity as? MainActivity)?.navigateToExpiringSoon()
        }
    }

    private fun refreshAll() {
        val devices = DeviceRepository.getAll()
        renderStats(devices)
        renderTodaySuggestions(devices)
        renderWarrantyTimeline(devices)
        renderRooms(devices)
        renderLedgerCategories(devices)
    }

    private fun renderStats(devices: List<Device>) {
        tvDevicesCount.text = devices.size.toString()
        // A device can count toward attention in two ways: EXPIRED or EXPIRING_SOON, and the
        // attention counter adds both.
        val expiringSoon = devices.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        val expired = devices.count { it.warrantyStatus() == WarrantyStatus.EXPIRED }
        tvAttentionCount.text = (expired + expiringSoon).toString()
        tvExpiringCount.text = expiringSoon.toString()
        val noPurchaseDate = devices.count { it.purchaseDate.isBlank() || it.warrantyMonths <= 0 }
        // Maintenance due is expiring devices, plus devices with no purchase date or non-positive
        // warranty months, plus 1 when there is at least one device but no care log this month.
        // For example, 1 expiring, 2 incomplete and no care log gives 1 + 2 + 1 = 4.
        val maintenanceDue = expiringSoon + noPurchaseDate + (if (devices.isNotEmpty() && CareLogRepository.getThisMonthCount() == 0) 1 else 0)
        tvMaintenanceCount.text = maintenanceDue.toString()
        tvRepairsCount.text = RepairRepository.countRecent30Days().toString()
    }

    /** 基于质保、维修等规则的本地建议（非 AI），卡片可跳转对应业务页。 */
    private fun renderTodaySuggestions(devices: List<Device>) {
        val inflater = LayoutInflater.from(requireContext())
        llTodaySuggestions.removeAllViews()

        // minByOrNull compares end dates as strings, which matches date order only for zero-padded
        // yyyy-MM-dd text; already-expired devices also qualify and can be picked first.
        val mostUrgent = devices
            .filter { it.warrantyEndDate().isNotBlank() }
            .minByOrNull { it.warrantyEndDate() }
        if (mostUrgent != null) {
            // A past end date gives negative days, which are clamped to 0; a null from
            // daysUntilExpiry also shows 0.
            val days = mostUrgent.daysUntilExpiry()?.coerceAtLeast(0) ?: 0L
            val subtitle = getString(R.string.overview_today_expiring_fmt, mostUrgent.name, days)
            addRow(inflater, R.string.overview_today_expiring_title, mostUrgent.name, subtitle) {
                (activity as? MainActivity)?.navigateToDevicesAndEdit(mostUrgent.id)
            }
        } else {
            addRow(
                inflater, R.string.overview_today_expiring_title,
                getString(R.string.overview_today_expiring_none), getString(R.string.devices_action_add)
            ) {
                (activity as? MainActivity)?.navigateToDevicesTab()
            }
        }

        // Uses the same incomplete-warranty test as noPurchaseDate in renderStats, so the two
        // numbers agree.
        val missingWarranty = devices.count { it.purchaseDate.isBlank() || it.warrantyMonths <= 0 }
        val warrantySub = if (missingWarranty > 0) {
            getString(R.string.overview_today_warranty_fmt, missingWarranty)
        } else {
            getString(R.string.overview_today_warranty_none)
        }
        val warrantyTitle = if (missingWarranty > 0) {
            getString(R.string.overview_today_warranty_title)
        } else {
            ""
        }
        // The count sentence goes into the main line, and the sub line shows the title string only
        // when something is missing; otherwise the sub line is empty.
        addRow(inflater, R.string.overview_today_warranty_title, warrantySub, warrantyTitle) {
            (activity as? MainActivity)?.navigateToDevicesTab()
        }

        // The third row does not depend on the data and is always present.
        addRow(
            inflater,
            R.string.overview_today_repair_title,
            getString(R.string.overview_today_repair_title),
            getString(R.string.overview_today_repair_desc)
        ) {
            (activity as? MainActivity)?.navigateToRepairsAndAdd()
        }
    }

    /**
     * Inflates with attachToRoot false and adds the row explicitly, so rows appear in call order
     * beneath the container that was cleared at the start of renderTodaySuggestions.
     */
    private fun addRow(inflater: LayoutInflater, titleRes: Int, main: String, sub: String, onClick: () -> Unit) {
        val row = inflater.inflate(R.layout.widget_overview_today_row, llTodaySuggestions, false)
        row.findViewById<TextView>(R.id.tv_today_row_title).text = getString(titleRes)
        row.findViewById<TextView>(R.id.tv_today_row_main).text = main
        row.findViewById<TextView>(R.id.tv_today_row_sub).text = sub
        row.setOnClickListener { onClick() }
        llTodaySuggestions.addView(row)
    }

    /** 纵向时间线：按质保到期日由近及远。 */
    private fun renderWarrantyTimeline(devices: List<Device>) {
        // Keeps only devices with an end date, orders them by end-date text ascending, and shows
        // at most the 8 nearest.
        val withExpiry = devices.mapNotNull { d ->
            val end = d.warrantyEndDate()
            if (end.isNotBlank()) Pair(d, end) else null
        }.sortedBy { it.second }
            .take(8)

        // The container is cleared even when hidden, so stale nodes cannot reappear later.
        if (withExpiry.isEmpty()) {
            llTimelineContainer.removeAllViews()
            cardTimelineContainer.visibility = View.GONE
            cardTimelineEmpty.visibility = View.VISIBLE
            return
        }
        cardTimelineContainer.visibility = View.VISIBLE
        cardTimelineEmpty.visibility = View.GONE

        val inflater = LayoutInflater.from(requireContext())
        llTimelineContainer.removeAllViews()
        withExpiry.forEachIndexed { idx, (device, endStr) ->
            val row = inflater.inflate(R.layout.widget_overview_timeline_node, llTimelineContainer, false)
            // Any parse failure, including the null that !! rejects, falls back to showing the raw
            // stored string.
            val display = try {
                displayFmt.format(isoFmt.parse(endStr)!!)
            } catch (_: Exception) { endStr }
            row.findViewById<TextView>(R.id.tv_timeline_date).text = display
            row.findViewById<TextView>(R.id.tv_timeline_title).text = device.name
            // Zero or negative days show the expired label; when daysUntilExpiry is null, the
            // category is shown instead.
            val statusHint = device.daysUntilExpiry()?.let { d ->
                if (d <= 0) getString(R.string.overview_timeline_expired)
                else getString(R.string.overview_timeline_days_fmt, d)
            } ?: device.category
            val room = device.room.ifBlank { "—" }
            row.findViewById<TextView>(R.id.tv_timeline_sub).text = "$room · $statusHint"
            val lineView = row.findViewById<View>(R.id.view_timeline_line)
            // The connector line is hidden on the final node: with 3 nodes, indices 0 and 1 show
            // it and index 2 does not.
            lineView.visibility = if (idx < withExpiry.lastIndex) View.VISIBLE else View.GONE
            row.setOnClickListener {
                (activity as? MainActivity)?.navigateToDevicesAndEdit(device.id)
            }
            llTimelineContainer.addView(row)
        }
    }

    private fun renderLedgerCategories(devices: List<Device>) {
        // Only the visibility changes here; old rows stay inside the hidden container until the
        // next non-empty render clears it.
        if (devices.isEmpty()) {
            llCategoryLedger.visibility = View.GONE
            cardCategoryEmpty.visibility = View.VISIBLE
            return
        }
        val uncategorized = getString(R.string.overview_ledger_cat_uncategorized)
        // Blank categories are merged under one localized label, so they form a single group.
        val grouped = devices.groupBy { it.category.ifBlank { uncategorized } }
        // Sorted by device count descending, then by name ascending; counts A:3, B:3, C:1 render
        // as A, B, C.
        val sorted = grouped.map { (cat, list) -> Pair(cat, list.size) }
            .sortedWith(compareByDescending<Pair<String, Int>> { (_, n) -> n }.thenBy { it.first })

        val inflater = LayoutInflater.from(requireContext())
        llCategoryLedger.removeAllViews()
        for ((cat, count) in sorted) {
            val row = inflater.inflate(R.layout.widget_category_ledger_row, llCategoryLedger, false)
            row.findViewById<TextView>(R.id.tv_ledger_cat_name).text = cat
            // Rescans all devices for each category with the same blank-to-label mapping, so the
            // per-category expiring count matches the grouping above.
            val catExpiring = devices.count { d ->
                val c = d.category.ifBlank { uncategorized }
                c == cat && d.warrantyStatus() == WarrantyStatus.EXPIRING_SOON
            }
            val hint = if (catExpiring > 0) {
                getString(R.string.overview_stat_expiring) + " · $catExpiring"
            } else {
                getString(R.string.overview_section_categories_tag)
            }
            row.findViewById<TextView>(R.id.tv_ledger_cat_hint).text = hint
            row.findViewById<TextView>(R.id.tv_ledger_cat_count).text =
                getString(R.string.overview_ledger_cat_count_fmt, count)
            // The uncategorized label has no real category value to filter by, so its row opens
            // the unfiltered devices tab.
            if (cat != uncategorized) {
                row.setOnClickListener { (activity as? MainActivity)?.navigateToDevicesWithCategory(cat) }
            } else {
                row.setOnClickListener { (activity as? MainActivity)?.navigateToDevicesTab() }
            }
            llCategoryLedger.addView(row)
        }
        llCategoryLedger.visibility = View.VISIBLE
        cardCategoryEmpty.visibility = View.GONE
    }

    private fun renderRooms(devices: List<Device>) {
        // Devices with a blank room are left out of this section entirely; if no device has a
        // room, the empty card is shown.
        val withRoom = devices.filter { it.room.isNotBlank() }
        if (withRoom.isEmpty()) {
            llRoomsContainer.visibility = View.GONE
            cardRoomsEmpty.visibility = View.VISIBLE
            return
        }

        // Grouping uses the exact room string, so names that differ in case or spacing become
        // separate groups.
        val byRoom = withRoom.groupBy { it.room }
        val rooms = byRoom.map { (room, list) -> RoomGroup(room, list) }
            .sortedWith(compareByDescending<RoomGroup> { it.devices.size }.thenBy { it.room })

        val inflater = LayoutInflater.from(requireContext())
        llRoomsContainer.removeAllViews()
        for (group in rooms) {
            val row = inflater.inflate(R.layout.widget_room_summary, llRoomsContainer, false)
            row.findViewById<TextView>(R.id.tv_room_name).text = group.room
            // Shows the group size followed by the 台 unit.
            row.findViewById<TextView>(R.id.tv_room_count).text = "${group.devices.size} 台"
            val topCategory = group.mostCommonCategory()
            val categoryTv = row.findViewById<TextView>(R.id.tv_room_top_category)
            // The category line is hidden when no device in the room has a non-blank category.
            if (topCategory.isNotBlank()) {
                categoryTv.text = topCategory
                categoryTv.visibility = View.VISIBLE
            } else {
                categoryTv.visibility = View.GONE
            }
            llRoomsContainer.addView(row)
        }
        llRoomsContainer.visibility = View.VISIBLE
        cardRoomsEmpty.visibility = View.GONE
    }

    /**
     * Pairs a room name with its devices so the room list can be sorted by size and then by name.
     */
    private data class RoomGroup(val room: String, val devices: List<Device>) {
        /**
         * Ignores blank categories and returns the most frequent one, with ties going to the
         * alphabetically first; TV, TV, Fan, Fan gives Fan. Returns "" when no category is named.
         */
        fun mostCommonCategory(): String {
            val cats = devices.map { it.category }.filter { it.isNotBlank() }
            if (cats.isEmpty()) return ""
            val freq = cats.groupingBy { it }.eachCount()
            return freq.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .firstOrNull()?.key ?: ""
        }
    }
}
