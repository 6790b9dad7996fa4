/*
 * Records one care action on a device: who did it, what kind, when and notes, with an optional
 * link to a device by id.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

/**
 * Each new instance gets a fresh random id and a creation time in epoch milliseconds. copy() keeps
 * both unless they are passed in.
 */
data class CareLog(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String? = null,
    var operator: String = "我",
    var actionType: String = ACTION_CLEAN,
    var date: String = "",
    var description: String = "",
    var note: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * ACTION_TYPES names constants declared below it; because they are const, their values are
     * inlined, so the list holds the labels rather than nulls.
     */
    companion object {
        /** Listed order of action types; actionType stores the label text itself. */
        val ACTION_TYPES = listOf(ACTION_CLEAN, ACTION_INSPECT, ACTION_REPLACE, ACTION_STOW, ACTION_OTHER)

        const val ACTION_CLEAN = "清洁"
        const val ACTION_INSPECT = "检查"
        const val ACTION_REPLACE = "更换部件"
        const val ACTION_OTHER = "其他"
        const val ACTION_STOW = "断电封存"
    }
}
