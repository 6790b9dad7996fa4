/*
 * Sort choices for the device list: by room or by expiry.
 */
package com.garmeza.warrantynote.ui.main

enum class DeviceListSortMode {
    BY_ROOM,
    BY_EXPIRY
}
