/*
 * Builds a plain-text dump of every device and care log: a summary line, then numbered devices,
 * then numbered logs. Each detail line goes through field, which skips blank values, so empty data
 * simply leaves no line. Each log looks up its device by id to print the device name.
 */
package com.garmeza.warrantynote.util

import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository

/** 把全部设备与养护记录导出为可读的纯文本；空白字段不输出。 */
object TextExporter {

    fun export(): String {
        val devices = DeviceRepository.getAll()
        val logs = CareLogRepository.getAll()
        // The short message is used only when both lists are empty. If just one is empty, its
        // section still prints, with （无）.
        if (devices.isEmpty() && logs.isEmpty()) return "家电档案为空：还没有设备和养护记录。"

        // The trimEnd at the end strips the trailing newline that the last appendLine leaves.
        return buildString {
            appendLine("【家电保修档案】共 ${devices.size} 台设备，${logs.size} 条养护记录")
            appendLine()
            appendLine("== 设备 ==")
            if (devices.isEmpty()) appendLine("（无）")
            devices.forEachIndexed { i, d ->
                appendLine("${i + 1}. ${d.name.ifBlank { "未命名设备" }}")
                // Brand and model are joined with a space and blanks are skipped. For example, 海尔
                // with an empty model gives 海尔, and two blanks skip the line.
                field("品牌型号", listOf(d.brand, d.model).filter { it.isNotBlank() }.joinToString(" "))
                field("序列号", d.serial)
                field("房间", d.room)
                field("品类", d.category)
                field("购买日期", d.purchaseDate)
                // Zero or negative months skip the warranty line. A blank end date drops the 至
                // part, leaving, for example, 24 个月.
                if (d.warrantyMonths > 0) {
                    val end = d.warrantyEndDate()
                    field("保修", "${d.warrantyMonths} 个月" + if (end.isNotBlank()) "，至 $end" else "")
                }
                // A blank price text prints nothing, rather than a bare ¥.
                field("价格", d.priceText().let { if (it.isBlank()) "" else "¥$it" })
                field("备注", d.note)
                if (d.filterCycleDays > 0) field("滤网周期", "${d.filterCycleDays} 天")
            }
            appendLine()
            appendLine("== 养护记录 ==")
            if (logs.isEmpty()) appendLine("（无）")
            logs.forEachIndexed { i, log ->
                // A log whose device was deleted (or never linked) still exports, under a placeholder.
                val device = log.deviceId?.let { DeviceRepository.findById(it) }
                // A blank device name gives 未命名设备. No link, or no device with that id, gives
                // 未关联设备.
                val deviceName = device?.name?.ifBlank { "未命名设备" } ?: "未关联设备"
                appendLine("${i + 1}. ${log.date.ifBlank { "日期未填" }} ${log.actionType} · $deviceName")
                field("操作人", log.operator)
                field("说明", log.description)
                field("备注", log.note)
            }
        }.trimEnd()
    }

    private fun StringBuilder.field(label: String, value: String) {
        // Adds a three-space indent and a full-width colon. For example, field("房间", "厨房") appends
        // "   房间：厨房".
        if (value.isNotBlank()) appendLine("   $label：$value")
    }
}
