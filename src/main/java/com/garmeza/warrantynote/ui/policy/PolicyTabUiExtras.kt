/*
 * Builds the policy tab's display text and color choices from device and care-log models, holding
 * no state between calls. policyDeviceSubtitle joins room, category and an expiry countdown with "
 * · " separators, and stampReminderCard writes that text into a reminder card. careTimelineHint
 * looks up the device name through DeviceRepository and picks a string by action type.
 * applyCareTimelineRow puts the log description plus that hint into a card's fault text view.
 */
package com.garmeza.warrantynote.ui.policy

import android.content.Context
import android.view.View
import android.widget.TextView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.DeviceRepository
import java.util.concurrent.TimeUnit

/**
 * 政策 Tab 的展示拼装。
 */
object PolicyTabUiExtras {

    /** 设备副标题：房间、类别与保修倒计时（与 `policy_countdown_*`、`policy_subtitle_*` 一致）。 */
    fun policyDeviceSubtitle(ctx: Context, device: Device): String {
        val room = device.room.trim()
        val category = device.category.trim()
        val days = device.daysUntilExpiry()
        // A null day count gives the unknown text and a negative count gives the past text; zero
        // and above are formatted with the number, so days = 0 shows a zero countdown.
        val countdown = when {
            days == null -> ctx.getString(R.string.policy_countdown_unknown)
            days < 0 -> ctx.getString(R.string.policy_countdown_past)
            else -> ctx.getString(R.string.policy_countdown_fmt, days)
        }
        return buildString {
            if (room.isNotBlank()) append(ctx.getString(R.string.policy_subtitle_room_fmt, room))
            if (category.isNotBlank()) {
                // The separator is added only when something precedes it, so a blank room gives
                // the category text with no leading dot.
                if (isNotEmpty()) append(" · ")
                append(ctx.getString(R.string.policy_subtitle_category_fmt, category))
            }
            // The countdown is always appended; with a blank room and category the result is just
            // the countdown, with no separator.
            if (isNotEmpty()) append(" · ")
            append(countdown)
        }
    }

    /**
     * 在提醒卡的 [R.id.tv_reminder_subtitle] 上写入设备副标题。
     */
    fun stampReminderCard(card: View, device: Device) {
        val ctx = card.context
        // The lookup is nullable, so a card without this view is left unchanged instead of
        // failing.
        card.findViewById<TextView?>(R.id.tv_reminder_subtitle)?.text =
            policyDeviceSubtitle(ctx, device)
    }

    /** 保修状态对应的色条颜色。 */
    fun warrantyStripeColorRes(device: Device): Int =
        when (device.warrantyStatus()) {
            // Any status not matched below falls through to the divider color.
            WarrantyStatus.EXPIRING_SOON -> R.color.warning
            WarrantyStatus.EXPIRED -> R.color.text_hint
            WarrantyStatus.ACTIVE -> R.color.brand
            else -> R.color.divider
        }

    /** 按保养动作生成带设备名的时间轴提示。 */
    fun careTimelineHint(ctx: Context, log: CareLog): String {
        // A null deviceId or an id with no matching device gives an empty name, which is still
        // passed into the format string.
        val deviceName = log.deviceId?.let { DeviceRepository.findById(it) }?.name.orEmpty()
        // Unrecognized action types use the generic string, which also receives the raw action
        // type as a second argument.
        return when (log.actionType) {
            CareLog.ACTION_CLEAN -> ctx.getString(R.string.policy_timeline_hint_clean, deviceName)
            CareLog.ACTION_INSPECT -> ctx.getString(R.string.policy_timeline_hint_inspect, deviceName)
            CareLog.ACTION_STOW -> ctx.getString(R.string.policy_timeline_hint_stow, deviceName)
            CareLog.ACTION_REPLACE -> ctx.getString(R.string.policy_timeline_hint_replace, deviceName)
            else -> ctx.getString(R.string.policy_timeline_hint_other, deviceName, log.actionType)
        }
    }

    /**
     * 在 [R.id.tv_repair_fault] 上填充保养描述，下方附时间轴提示。
     */
    fun applyCareTimelineRow(card: View, log: CareLog) {
        // Unlike stampReminderCard, this lookup is non-nullable, so the card layout must contain
        // this view.
        val fault = card.findViewById<TextView>(R.id.tv_repair_fault)
        val hint = careTimelineHint(fault.context, log)
        val body = buildString {
            append(log.description)
            // The newline is added only when the hint has visible content, so the body never ends
            // with an empty line.
            if (hint.isNotBlank()) {
                append('\n')
                append(hint)
            }
        }
        fault.text = body
    }

    /** 毫秒转天数。 */
    fun millisToDays(ms: Long): Long = TimeUnit.MILLISECONDS.toDays(ms)
}
