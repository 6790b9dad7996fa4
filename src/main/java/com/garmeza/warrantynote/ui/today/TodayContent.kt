/*
 * Supplies the Today screen's rotating text and season cards. Phrases and tips come from
 * string-array resources and are picked by the current wall-clock minute, so every call within one
 * minute returns the same entry. Months map to an optional season card from string resources and,
 * separately, to a hard-coded subtitle.
 */
package com.garmeza.warrantynote.ui.today

import android.content.Context
import com.garmeza.warrantynote.R

/**
 * 今日页内容文案工具。
 *
 * - 节令文案数组从 today_season_phrases 读取
 * - 保养 TIP 数组从 today_tip_pool 读取
 * - 季节卡 UI 文案从独立 string 资源读取
 */
object TodayContent {

    /**
     * 节令通用文案池，从 strings.xml 读取。
     * 用法：randomSeasonPhrase(ctx) 拿到当前分钟对应的一条。
     */
    fun randomSeasonPhrase(ctx: Context): String {
        val arr = ctx.resources.getStringArray(R.array.today_season_phrases)
        if (arr.isEmpty()) return "通风清尘"
        // Minutes since the epoch, kept in range by mod: with 5 phrases, minute 1003 gives index
        // 3.
        val idx = (System.currentTimeMillis() / 60_000L).toInt().mod(arr.size)
        return arr[idx]
    }

    /** 标题 + 描述都从 strings.xml 读 */
    fun seasonForMonth(month: Int, ctx: Context): SeasonItem? = when (month) {
        // Months 2, 9 and 10 fall to the else branch and get no card.
        12, 1, 11 -> SeasonItem(ctx.getString(R.string.today_season_cold_title), ctx.getString(R.string.today_season_cold_desc))
        3, 4, 5, 6 -> SeasonItem(ctx.getString(R.string.today_season_damp_title), ctx.getString(R.string.today_season_damp_desc))
        7, 8 -> SeasonItem(ctx.getString(R.string.today_season_heat_title), ctx.getString(R.string.today_season_heat_desc))
        else -> null
    }

    fun seasonSubtitle(month: Int): String? = when (month) {
        1, 2 -> "严冬·保暖"
        3, 4 -> "春季·回南天"
        5, 6 -> "梅雨·除湿"
        7, 8 -> "盛夏·节能"
        9 -> "初秋·换季"
        10 -> "深秋·检查"
        11, 12 -> "立冬·防寒"
        else -> null
    }

    /** 用于「保养提示池」：从 strings.xml 读取通用建议，按当前分钟切换（伪随机）。 */
    fun randomTip(ctx: Context): String {
        val arr = ctx.resources.getStringArray(R.array.today_tip_pool)
        // An empty tip pool yields an empty string, while an empty phrase pool gets a fixed
        // fallback.
        if (arr.isEmpty()) return ""
        val idx = (System.currentTimeMillis() / 60_000L).toInt().mod(arr.size)
        return arr[idx]
    }

    data class SeasonItem(
        val title: String,
        val desc: String,
    )
}
