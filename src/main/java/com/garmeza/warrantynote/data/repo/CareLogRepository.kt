package com.garmeza.warrantynote.data.repo

import com.garmeza.warrantynote.data.model.CareLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The Repairs tab records care logs, so the repair store is this one under a second name. */
typealias RepairRepository = CareLogRepository

object CareLogRepository : JsonListStore<CareLog>("care_logs", Array<CareLog>::class.java, { it.id }) {

    fun count(): Int = getAll().size

    /** Logs whose date (yyyy-MM-dd) falls in the current month. */
    fun getThisMonthCount(): Int {
        val month = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())
        return getAll().count { it.date.startsWith(month) }
    }

    /** Logs dated within the last 30 days, today included. */
    fun countRecent30Days(): Int {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        val today = fmt.format(cal.time)
        cal.add(Calendar.DAY_OF_YEAR, -30)
        val since = fmt.format(cal.time)
        return getAll().count { it.date in since..today }
    }
}
