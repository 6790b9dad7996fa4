/*
 * Describes a household device with warranty and filter-change tracking. Dates are yyyy-MM-dd
 * strings parsed in the default locale. warrantyEndDate feeds daysUntilExpiry, which feeds
 * warrantyStatus, and each gives an empty string or null on missing or unparseable input. A
 * negative price means none was entered.
 */
package com.garmeza.warrantynote.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

data class Device(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var brand: String = "",
    var model: String = "",
    var serial: String = "",
    var purchaseDate: String = "",
    var warrantyMonths: Int = 0,
    var room: String = "",
    var category: String = "",
    var price: Double = -1.0,
    var note: String = "",
    var filterCycleDays: Int = 0,
    var filterLastChangeDate: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {

    fun warrantyEndDate(): String {
        // No purchase date or a non-positive term means no end date, which later steps read as
        // unknown status.
        if (purchaseDate.isBlank() || warrantyMonths <= 0) return ""
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val cal = Calendar.getInstance()
            cal.time = fmt.parse(purchaseDate)!!
            // Calendar clamps to the month's last day, so a purchase on the 31st plus one month
            // lands on the 28th, 29th or 30th as needed.
            cal.add(Calendar.MONTH, warrantyMonths)
            fmt.format(cal.time)
        } catch (_: Exception) {
            ""
        }
    }

    fun daysUntilExpiry(): Long? {
        val end = warrantyEndDate()
        if (end.isBlank()) return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val endDate = fmt.parse(end)!!.time
            val now = System.currentTimeMillis()
            (endDate - now) / (1000 * 60 * 60 * 24)
        } catch (_: Exception) {
            null
        }
    }

    fun warrantyStatus(): WarrantyStatus {
        val days = daysUntilExpiry() ?: return WarrantyStatus.UNKNOWN
        return when {
            // Zero counts as expired, so the end date itself shows expired. 90 days left is still
            // expiring soon, and 91 is active.
            days <= 0 -> WarrantyStatus.EXPIRED
            days <= 90 -> WarrantyStatus.EXPIRING_SOON
            else -> WarrantyStatus.ACTIVE
        }
    }

    fun priceText(): String {
        // The default of -1.0 means no price, so priceText is empty and the tag shows a
        // placeholder.
        if (price < 0) return ""
        return String.format(Locale.getDefault(), "%.2f", price)
    }

    fun priceTagText(): String {
        if (price < 0) return "¥--"
        // %.0f rounds half up, so 19.5 shows as ¥20.
        return String.format(Locale.getDefault(), "¥%.0f", price)
    }

    fun filterDaysRemaining(): Long? {
        if (filterCycleDays <= 0) return null
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Falls back to the creation time when no change date is set or it cannot be parsed
        val lastChange = try {
            if (filterLastChangeDate.isNotBlank()) fmt.parse(filterLastChangeDate)!!.time
            else createdAt
        } catch (_: Exception) {
            createdAt
        }
        // 24L makes the product a Long. For 30 days, 2,592,000,000 ms would overflow Int.
        val dueDate = lastChange + filterCycleDays * 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // The result is negative once the filter is overdue, truncated toward zero like
        // daysUntilExpiry.
        return (dueDate - now) / (1000 * 60 * 60 * 24)
    }
}
