package com.garmeza.warrantynote.data.model

enum class WarrantyRiskBucket {
    ALL,
    WITHIN_30,
    WITHIN_90,
    EXPIRED;

    /**
     * EXPIRED follows Device.warrantyStatus. WITHIN_30 and WITHIN_90 take devices that are not
     * expired and have at most that many days left; devices without an end date match neither.
     */
    fun matches(device: Device): Boolean = when (this) {
        ALL -> true
        EXPIRED -> device.warrantyStatus() == WarrantyStatus.EXPIRED
        WITHIN_30 -> withinDays(device, 30)
        WITHIN_90 -> withinDays(device, 90)
    }

    private fun withinDays(device: Device, limit: Long): Boolean {
        if (device.warrantyStatus() == WarrantyStatus.EXPIRED) return false
        val days = device.daysUntilExpiry() ?: return false
        return days <= limit
    }
}
