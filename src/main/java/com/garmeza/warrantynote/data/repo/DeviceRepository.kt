/*
 * Keeps devices as one JSON array under the "devices" key, matched by id.
 */
package com.garmeza.warrantynote.data.repo

import com.garmeza.warrantynote.data.model.Device

object DeviceRepository : JsonListStore<Device>("devices", Array<Device>::class.java, { it.id })
