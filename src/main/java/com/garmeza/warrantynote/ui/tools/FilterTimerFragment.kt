/*
 * Lists devices that have a positive filter cycle, showing each one's cycle, last change date and
 * days until the next change. Tapping a row and confirming records today's date as the last
 * change. A repository observer is registered when the view is created and removed when it is
 * destroyed; it calls render on every repository change, so a confirmed reset reaches the screen
 * through that callback, which rebuilds every row.
 */
package com.garmeza.warrantynote.ui.tools

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.DeviceRepository
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 滤芯寿命。
 *
 * 功能：
 * - 列出设置了滤芯周期的设备，每个设备显示"滤芯"行：周期、距下次更换、上次更换日期
 * - 点条目 → 确认后把"上次更换"改为今天（补记本次更换）
 * - 顶部统计：有滤芯配置的设备数 + 已超期数
 *
 * 设计要点：
 * - 复用现有 Device.filterCycleDays + filterLastChangeDate 字段
 * - 调用 DeviceRepository.update 保存
 */
class FilterTimerFragment : Fragment() {
    private lateinit var tvSummary: TextView
    private lateinit var llList: LinearLayout
    private lateinit var cardEmpty: View
    /**
     * Formats the createdAt fallback for display and also writes today's date into
     * filterLastChangeDate.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Kept as a field so the same instance goes to observe and unobserve; a new lambda would not
     * match on removal.
     */
    private val observer: () -> Unit = { render() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_filter_timer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvSummary = view.findViewById(R.id.tv_summary)
        llList = view.findViewById(R.id.ll_filter_list)
        cardEmpty = view.findViewById(R.id.card_empty)
        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // Registered only after the lateinit views are assigned, because render reads them.
        DeviceRepository.observe(observer)
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(observer)
    }

    private fun render() {
        val devices = DeviceRepository.getAll().filter { it.filterCycleDays > 0 }
        if (devices.isEmpty()) {
            cardEmpty.visibility = View.VISIBLE
            llList.visibility = View.GONE
            tvSummary.text = ""
            return
        }
        cardEmpty.visibility = View.GONE
        llList.visibility = View.VISIBLE

        // 未知剩余天数不计入超期
        val overdueCount = devices.count { (it.filterDaysRemaining() ?: 1L) <= 0L }
        tvSummary.text = getString(R.string.filter_summary_fmt, devices.size, overdueCount)

        // Old rows are cleared first, so that each repository change does not append duplicates.
        llList.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        devices.forEach { d ->
            val item = inflater.inflate(R.layout.widget_filter_item, llList, false)
            bindRow(item, d)
            llList.addView(item)
        }
    }

    private fun bindRow(row: View, d: Device) {
        row.findViewById<TextView>(R.id.tv_filter_name).text = d.name
        row.findViewById<TextView>(R.id.tv_filter_cycle).text = getString(R.string.filter_cycle_fmt, d.filterCycleDays)
        // When no change date has been recorded, the device's creation time is shown instead.
        val lastStr = d.filterLastChangeDate.ifBlank { isoFmt.format(d.createdAt) }
        row.findViewById<TextView>(R.id.tv_filter_last).text = getString(R.string.filter_last_change_fmt, lastStr)

        // Here an unknown value becomes 0, so the row shows the due-today text in the warning
        // colour, even though the summary leaves it out.
        val remaining = d.filterDaysRemaining() ?: 0L
        val daysTv = row.findViewById<TextView>(R.id.tv_filter_days)
        daysTv.text = when {
            // The overdue count is shown as a positive number: a remaining count of -3 is shown as
            // 3 days overdue.
            remaining < 0 -> getString(R.string.filter_overdue_fmt, (-remaining).toInt())
            remaining == 0L -> getString(R.string.filter_today)
            else -> getString(R.string.filter_days_left_fmt, remaining.toInt())
        }
        daysTv.setTextColor(
            requireContext().getColor(
                when {
                    remaining < 0 -> R.color.error
                    // A remaining count of -1 shows in the error colour, 0 through 7 show in the
                    // warning colour, and 8 or more show in the brand colour.
                    remaining <= 7 -> R.color.warning
                    else -> R.color.brand_dark
                }
            )
        )

        row.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.filter_reset_confirm_title)
                .setMessage(getString(R.string.filter_reset_confirm_message, d.name))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val today = isoFmt.format(System.currentTimeMillis())
                    // Saves a copy of the device; the repository change then triggers the
                    // observer, which rebuilds the list.
                    DeviceRepository.update(d.copy(filterLastChangeDate = today))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}
