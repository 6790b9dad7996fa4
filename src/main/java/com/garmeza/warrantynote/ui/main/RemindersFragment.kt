/*
 * Shows device warranty expiries for one calendar month as a summary of counts, a strip of day
 * chips, a short focus list, a date track and month-grouped cards. Every pass goes through
 * renderReminders, which reads all devices from DeviceRepository. It runs on resume, on repository
 * changes via dataObserver, on month navigation and on day-chip taps. calendarAnchor (the month
 * shown), selectedDayOfMonth (optional day filter) and selectedDayViews (chips indexed by day
 * minus one) are shared by the render methods. The chip strip must be rebuilt before
 * renderReminders styles it, because the markers and the selection look up chips by index.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.policy.PolicyTabUiExtras
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 「提醒」Tab。按月分组展示设备的保修到期信息，支持跳转编辑 / 删除。
 */
class RemindersFragment : Fragment() {

    /**
     * All view fields are lateinit and are assigned in bindViews, so any render that runs before
     * bindViews throws UninitializedPropertyAccessException.
     */
    private lateinit var scrollView: View
    private lateinit var tvRemindersCount: TextView
    private lateinit var llRemindersContainer: LinearLayout
    private lateinit var cardRemindersEmpty: View
    private lateinit var sectionUpcomingHeader: View
    private lateinit var llReminderTrack: LinearLayout
    private lateinit var scrollReminderTrack: View
    private lateinit var tvCalendarMonth: TextView
    private lateinit var llWeekDays: LinearLayout
    private lateinit var tvReminderDayFilter: TextView
    private lateinit var tvSchedWeek: TextView
    private lateinit var tvSchedMonth: TextView
    private lateinit var tvSchedOverdue: TextView
    private lateinit var tvSchedMissing: TextView
    private lateinit var tvMonthFocusCount: TextView
    private lateinit var llScheduleFocus: LinearLayout

    /** 月度日历锚点月 */
    private val calendarAnchor: Calendar = Calendar.getInstance()
    /** null 表示显示整月全部到期 */
    private var selectedDayOfMonth: Int? = null
    /**
     * Holds the chips in day order: index i is day i + 1. buildWeekDayStrip clears and refills it,
     * and refreshDaySelection and renderCalendarMarkers rely on that mapping.
     */
    private val selectedDayViews = mutableListOf<TextView>()

    /**
     * dateFmt parses the stored end date, and monthFmt and dayFmt turn the result into two-digit
     * parts, so month index 2 and day 5 render as "03" and "05".
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val monthFmt = SimpleDateFormat("MM", Locale.getDefault())
    private val dayFmt = SimpleDateFormat("dd", Locale.getDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_reminders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_reminders,
            R.id.tab_promo_reminders,
            R.drawable.img_tab_promo_reminders,
            R.string.tab_promo_reminders_title,
            R.string.tab_promo_reminders_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        // Views are bound before the observer is registered, so a repository callback never finds
        // lateinit views unset.
        bindViews(view)
        // Registration is tied to the view's lifetime and is undone in onDestroyView. dataObserver
        // is a single val instance, so unobserve receives the same reference that was registered.
        DeviceRepository.observe(dataObserver)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the repository on every resume, so edits made on other tabs appear when this
        // tab returns.
        renderReminders()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(dataObserver)
    }

    private val dataObserver: () -> Unit = {
        renderReminders()
    }

    private fun bindViews(view: View) {
        view.applyPageHeader(
            R.drawable.ic_tab_reminders,
            R.string.reminders_title,
            R.string.reminders_subtitle
        )
        scrollView = view.findViewById(R.id.scroll_view)
        tvRemindersCount = view.findViewById(R.id.tv_reminders_count)
        llRemindersContainer = view.findViewById(R.id.ll_reminders_container)
        cardRemindersEmpty = view.findViewById(R.id.card_reminders_empty)
        sectionUpcomingHeader = view.findViewById(R.id.section_upcoming_header)
        llReminderTrack = view.findViewById(R.id.ll_reminder_track)
        scrollReminderTrack = view.findViewById(R.id.scroll_reminder_track)
        tvCalendarMonth = view.findViewById(R.id.tv_calendar_month)
        llWeekDays = view.findViewById(R.id.ll_week_days)
        // The focus count text and its button are looked up inside month_focus_strip, so both ids
        // must live under that container.
        val monthFocus = view.findViewById<View>(R.id.month_focus_strip)
        tvMonthFocusCount = monthFocus.findViewById(R.id.tv_month_focus_count)
        monthFocus.findViewById<View>(R.id.btn_month_focus_devices).setOnClickListener {
            (activity as? MainActivity)?.navigateToDevicesTab()
        }
        tvReminderDayFilter = view.findViewById(R.id.tv_reminder_day_filter)

        view.findViewById<View>(R.id.btn_add_reminder).setOnClickListener {
            (activity as? MainActivity)?.navigateToDevicesTab()
        }

        val schedule = view.findViewById<View>(R.id.schedule_overview)
        tvSchedWeek = schedule.findViewById(R.id.tv_sched_week)
        tvSchedMonth = schedule.findViewById(R.id.tv_sched_month)
        tvSchedOverdue = schedule.findViewById(R.id.tv_sched_overdue)
        tvSchedMissing = schedule.findViewById(R.id.tv_sched_missing)
        llScheduleFocus = view.findViewById(R.id.ll_schedule_focus)

        // Calendar.add rolls the year over, so stepping back from January gives December of the
        // previous year. The day filter is cleared because the chosen day may not exist in the new
        // month, and the chips are rebuilt before rendering so that markers land on the new
        // month's chips.
        view.findViewById<View>(R.id.btn_cal_prev).setOnClickListener {
            calendarAnchor.add(Calendar.MONTH, -1)
            selectedDayOfMonth = null
            renderCalendarShell()
            renderReminders()
        }
        view.findViewById<View>(R.id.btn_cal_next).setOnClickListener {
            calendarAnchor.add(Calendar.MONTH, 1)
            selectedDayOfMonth = null
            renderCalendarShell()
            renderReminders()
        }

        // Builds the chip strip once for the starting month. Later rebuilds happen only on month
        // navigation.
        renderCalendarShell()
    }

    /**
     * Recomputes every section from scratch. The summary, markers, focus list and track use all
     * dated devices, while the card list is narrowed to the anchor month or to the selected day.
     */
    private fun renderReminders() {
        val devices = DeviceRepository.getAll()

        renderScheduleOverview(devices)

        // Devices with a blank end date are left out here and counted only as missing. Sorting
        // compares strings, which matches date order only while every end date uses the
        // zero-padded yyyy-MM-dd form.
        val items = devices
            .filter { it.warrantyEndDate().isNotBlank() }
            .sortedBy { it.warrantyEndDate() }

        renderCalendarMarkers(items)
        renderFocusList(items)

        // Copied into a local so the null check smart-casts for the String.format call below.
        val day = selectedDayOfMonth
        val visible = if (day == null) {
            items.filter { matchesCalendarMonth(it.warrantyEndDate()) }
        } else {
            // Builds the exact date of the selected day: month index 2 and day 5 give a string
            // ending in "-03-05". The match is plain string equality, so an end date stored in any
            // other shape never matches.
            val target = String.format(
                Locale.getDefault(),
                "%04d-%02d-%02d",
                calendarAnchor.get(Calendar.YEAR),
                calendarAnchor.get(Calendar.MONTH) + 1,
                day
            )
            items.filter { it.warrantyEndDate() == target }
        }

        tvReminderDayFilter.text = if (day == null) {
            getString(R.string.reminders_filter_all)
        } else {
            getString(R.string.reminders_filter_day_fmt, day, visible.size)
        }

        // Old cards are removed first so repeated renders do not stack duplicates.
        llRemindersContainer.removeAllViews()
        tvRemindersCount.text = getString(R.string.reminders_section_count_fmt, visible.size)
        renderDateTrack(items)

        // No dated devices at all: the empty card replaces both the list and the track.
        if (items.isEmpty()) {
            sectionUpcomingHeader.visibility = View.GONE
            llRemindersContainer.visibility = View.GONE
            cardRemindersEmpty.visibility = View.VISIBLE
            scrollReminderTrack.visibility = View.GONE
            return
        }

        sectionUpcomingHeader.visibility = View.VISIBLE
        scrollReminderTrack.visibility = View.VISIBLE
        cardRemindersEmpty.visibility = View.GONE

        // Dated devices exist but none fall in the anchor month or on the chosen day, so an inline
        // message is shown instead of the empty card.
        if (visible.isEmpty()) {
            llRemindersContainer.visibility = View.VISIBLE
            val empty = TextView(requireContext()).apply {
                text = getString(R.string.reminders_filter_empty_day)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
                textSize = 13f
                setPadding(0, 24, 0, 8)
            }
            llRemindersContainer.addView(empty)
            return
        }

        llRemindersContainer.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(requireContext())
        // Every visible item starts with the anchor month prefix, so its first seven characters
        // are identical and one header is produced. The loop still opens a new group whenever the
        // key changes.
        var lastMonthKey: String? = null
        var monthCardsHost: LinearLayout? = null
        for (item in visible) {
            val monthKey = item.warrantyEndDate().take(7)
            if (monthKey != lastMonthKey) {
                lastMonthKey = monthKey
                val monthHeader = inflater.inflate(
                    R.layout.widget_reminder_month_group,
                    llRemindersContainer,
                    false
                )
                monthHeader.findViewById<TextView>(R.id.tv_month_header).text =
                    formatPolicyMonthHeader(monthKey)
                monthCardsHost = monthHeader.findViewById(R.id.ll_month_cards)
                llRemindersContainer.addView(monthHeader)
            }
            // If the inflated header has no ll_month_cards child, findViewById yields null and
            // cards go straight into the outer container.
            val host = monthCardsHost ?: llRemindersContainer
            val card = inflater.inflate(R.layout.widget_reminder_card, host, false)
            bindReminderCard(card, item)
            // Only these list cards get this extra call; the focus-list cards built from the same
            // layout do not.
            PolicyTabUiExtras.stampReminderCard(card, item)
            host.addView(card)
        }
    }

    /**
     * Expects a key with the year in characters 0 to 3 and the month in characters 5 and 6. A
     * shorter key gets the unknown label, and non-numeric parts make toInt throw, so the raw key
     * is shown instead.
     */
    private fun formatPolicyMonthHeader(yyyyMm: String): String {
        if (yyyyMm.length < 7) return getString(R.string.reminders_month_section_unknown)
        return try {
            val y = yyyyMm.substring(0, 4).toInt()
            val m = yyyyMm.substring(5, 7).toInt()
            getString(R.string.reminders_month_section_fmt, y, m)
        } catch (e: Exception) {
            yyyyMm
        }
    }

    /** 单卡绑定：日期区 / 标题 / 描述 / 操作。 */
    private fun bindReminderCard(card: View, device: Device) {
        val end = device.warrantyEndDate()
        // A failed parse becomes null and the card shows "--". SimpleDateFormat is lenient by
        // default, so out-of-range fields such as month 13 roll forward rather than fail.
        val parsed = try { dateFmt.parse(end) } catch (e: Exception) { null }
        if (parsed != null) {
            card.findViewById<TextView>(R.id.tv_reminder_month).text = monthFmt.format(parsed)
            card.findViewById<TextView>(R.id.tv_reminder_day).text = dayFmt.format(parsed)
        } else {
            card.findViewById<TextView>(R.id.tv_reminder_month).text = "--"
            card.findViewById<TextView>(R.id.tv_reminder_day).text = "--"
        }

        card.findViewById<TextView>(R.id.tv_reminder_title).text =
            device.name + " " + getString(R.string.reminders_card_status_warranty)

        // A null day count leaves the duration blank while still formatting the description with
        // the device name.
        val days = device.daysUntilExpiry()
        val durationText = if (days != null) {
            humanizedDuration(days)
        } else ""
        card.findViewById<TextView>(R.id.tv_reminder_subtitle).text =
            getString(R.string.reminders_card_desc_fmt, device.name, durationText)

        // None of these handlers re-renders. After a change the list updates only through
        // dataObserver or on the next resume.
        card.findViewById<TextView>(R.id.btn_reminder_done).setOnClickListener {
            confirmDone(device)
        }
        card.findViewById<TextView>(R.id.btn_reminder_edit).setOnClickListener {
            jumpToEdit(device)
        }
        card.findViewById<TextView>(R.id.btn_reminder_delete).setOnClickListener {
            confirmDelete(device)
        }
    }

    /**
     * Completing a reminder deletes the device from the repository, the same call confirmDelete
     * makes. Only the dialog and toast texts differ.
     */
    private fun confirmDone(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.reminders_card_done_confirm_title))
            .setMessage(getString(R.string.reminders_card_done_confirm_message, device.name))
            .setPositiveButton(R.string.reminders_card_action_done) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.reminders_toast_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }

    /**
     * The toast appears even when the host activity is not MainActivity and no navigation happens.
     */
    private fun jumpToEdit(device: Device) {
        (activity as? MainActivity)?.navigateToDevicesAndEdit(device.id)
        Toast.makeText(
            requireContext(),
            R.string.reminders_toast_jump_to_edit,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun confirmDelete(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }

    /**
     * Compares against the anchor month, not the current month. Values shorter than seven
     * characters can never carry a full year and month, so they return false.
     */
    private fun matchesCalendarMonth(endDate: String): Boolean {
        if (endDate.length < 7) return false
        val key = String.format(
            Locale.getDefault(),
            "%04d-%02d",
            calendarAnchor.get(Calendar.YEAR),
            calendarAnchor.get(Calendar.MONTH) + 1
        )
        return endDate.startsWith(key)
    }

    /**
     * monthCount follows the anchor month, so it changes as the user pages through months. The
     * week and overdue counts are relative to each device's own daysUntilExpiry.
     */
    private fun renderScheduleOverview(devices: List<Device>) {
        val scheduled = devices.filter { it.warrantyEndDate().isNotBlank() }
        // A null day count maps to Long.MAX_VALUE, which falls outside 0..7. The range is
        // inclusive, so a device expiring today (0) is counted here and not as overdue.
        val weekCount = scheduled.count { (it.daysUntilExpiry() ?: Long.MAX_VALUE) in 0..7 }
        val monthCount = scheduled.count { matchesCalendarMonth(it.warrantyEndDate()) }
        // A null day count maps to 0 here, so it is never counted as overdue.
        val overdueCount = scheduled.count { (it.daysUntilExpiry() ?: 0L) < 0 }
        val missingCount = devices.count { it.warrantyEndDate().isBlank() }
        tvSchedWeek.text = weekCount.toString()
        tvSchedMonth.text = monthCount.toString()
        tvSchedOverdue.text = overdueCount.toString()
        tvSchedMissing.text = missingCount.toString()
        tvMonthFocusCount.text = getString(R.string.reminders_month_focus_count_fmt, monthCount)
    }

    /**
     * Picks at most three anchor-month devices with the smallest day counts. Overdue ones have
     * negative counts and sort first, and null counts sort last. The day filter is ignored.
     */
    private fun renderFocusList(items: List<Device>) {
        llScheduleFocus.removeAllViews()
        val emphasized = items
            .filter { matchesCalendarMonth(it.warrantyEndDate()) }
            .sortedBy { it.daysUntilExpiry() ?: Long.MAX_VALUE }
            .take(3)

        if (emphasized.isEmpty()) {
            llScheduleFocus.addView(TextView(requireContext()).apply {
                text = getString(R.string.reminders_filter_empty_day)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_hint))
                textSize = 12f
            })
            return
        }

        val inflater = LayoutInflater.from(requireContext())
        for (item in emphasized) {
            val card = inflater.inflate(R.layout.widget_reminder_card, llScheduleFocus, false)
            bindReminderCard(card, item)
            llScheduleFocus.addView(card)
        }
    }

    private fun renderCalendarShell() {
        // A clone is passed on so the strip builder can never move the shared anchor.
        val cal = calendarAnchor.clone() as Calendar
        tvCalendarMonth.text = getString(
            R.string.reminders_calendar_month_fmt,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1
        )
        buildWeekDayStrip(cal)
    }

    private fun buildWeekDayStrip(cal: Calendar) {
        llWeekDays.removeAllViews()
        selectedDayViews.clear()
        // Yields 28 to 31 chips depending on the anchor month and year, so February in a leap year
        // gets 29.
        val lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Converts dp to pixels: at density 2.0 the 8 dp gap becomes 16 px.
        val d = resources.displayMetrics.density
        val gap = (8 * d).toInt()
        val padH = (14 * d).toInt()
        val padV = (10 * d).toInt()
        for (day in 1..lastDay) {
            val tv = TextView(requireContext()).apply {
                text = getString(R.string.reminders_week_day_fmt, day)
                gravity = Gravity.CENTER
                textSize = 13f
                setPadding(padH, padV, padH, padV)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = gap }
                setOnClickListener {
                    // Tapping the selected chip again clears the filter and returns to the whole
                    // month.
                    selectedDayOfMonth = if (selectedDayOfMonth == day) null else day
                    // Restyles before rendering. renderReminders restyles again through
                    // renderCalendarMarkers, which adds the expiry highlights on top.
                    refreshDaySelection()
                    renderReminders()
                }
            }
            selectedDayViews.add(tv)
            llWeekDays.addView(tv)
        }
        // Applies the current selection to the freshly built chips, which start unstyled.
        refreshDaySelection()
    }

    /**
     * Resets every chip to either the selected look or the plain look, which also wipes any expiry
     * highlight; renderCalendarMarkers reapplies those afterwards.
     */
    private fun refreshDaySelection() {
        val white = ContextCompat.getColor(requireContext(), R.color.white)
        val primary = ContextCompat.getColor(requireContext(), R.color.text_primary)
        selectedDayViews.forEachIndexed { index, tv ->
            val day = index + 1
            val selected = selectedDayOfMonth == day
            if (selected) {
                tv.setBackgroundResource(R.drawable.bg_chip_selected)
                tv.setTextColor(white)
                tv.setTypeface(null, Typeface.BOLD)
            } else {
                tv.background = null
                tv.setTextColor(primary)
                tv.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * Collects the days of the anchor month that have an expiry. With the prefix "yyyy-MM-",
     * characters 8 to 10 hold the day, so "05" becomes 5, and a non-numeric day is skipped by
     * toIntOrNull.
     */
    private fun renderCalendarMarkers(items: List<Device>) {
        val daysWithExpiry = mutableSetOf<Int>()
        val prefix = String.format(
            Locale.getDefault(),
            "%04d-%02d-",
            calendarAnchor.get(Calendar.YEAR),
            calendarAnchor.get(Calendar.MONTH) + 1
        )
        for (item in items) {
            val end = item.warrantyEndDate()
            if (end.startsWith(prefix) && end.length >= 10) {
                end.substring(8, 10).toIntOrNull()?.let { daysWithExpiry.add(it) }
            }
        }
        // Reset selection styling first so the expiry markers below are not overwritten
        refreshDaySelection()
        selectedDayViews.forEachIndexed { index, tv ->
            val day = index + 1
            // The selected chip keeps its selected styling even on an expiry day, so the highlight
            // does not hide the selection.
            if (daysWithExpiry.contains(day) && selectedDayOfMonth != day) {
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand))
                tv.setTypeface(null, Typeface.BOLD)
            }
        }
    }

    /**
     * Shows at most 12 nodes, taken from the start of the sorted list, so past expiries come
     * first. A count of 0 shows the expired label here, although the weekly count treats 0 as
     * upcoming.
     */
    private fun renderDateTrack(items: List<Device>) {
        scrollReminderTrack.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
        llReminderTrack.removeAllViews()
        if (items.isEmpty()) return

        val inflater = LayoutInflater.from(requireContext())
        for (item in items.take(12)) {
            val node = inflater.inflate(R.layout.widget_reminder_track_node, llReminderTrack, false)
            val days = item.daysUntilExpiry()
            node.findViewById<TextView>(R.id.tv_track_days).text = when {
                days == null -> "—"
                days <= 0 -> getString(R.string.reminders_track_expired)
                else -> days.toString()
            }
            node.findViewById<TextView>(R.id.tv_track_name).text = item.name
            llReminderTrack.addView(node)
        }
    }

    /**
     * Turns a day count into text. Zero or negative passes the absolute value to the expired
     * string, so -4 gives 4. Up to 30 is shown as days, up to 365 as whole 30-day months (95 gives
     * 3, 365 gives 12), and beyond that as years and months: 400 gives 13 months, that is 1 year
     * and 1 month.
     */
    private fun humanizedDuration(days: Long): String {
        if (days <= 0L) {
            return getString(R.string.reminders_card_duration_expired, -days)
        }
        if (days <= 30L) {
            return getString(R.string.reminders_card_duration_days, days.toInt())
        }
        if (days <= 365L) {
            val months = (days / 30).toInt()
            return getString(R.string.reminders_card_duration_months, months)
        }
        val totalMonths = (days / 30).toInt()
        val years = totalMonths / 12
        val months = totalMonths % 12
        return getString(R.string.reminders_card_duration_years, years, months)
    }
}
