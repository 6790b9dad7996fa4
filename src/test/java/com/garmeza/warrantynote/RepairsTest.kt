/*
 * Robolectric tests of the repairs tab, where care logs are added, edited, filtered and
 * summarized. Each test seeds DeviceRepository and CareLogRepository, opens the tab through the
 * bottom navigation and works inside its scroll view. The form's pickers are platform AlertDialog
 * lists and the date comes from a DatePickerDialog. Saving reports through toasts, and deleting
 * goes through a confirm dialog. The timeline is read row by row from ll_repair_timeline.
 */
package com.garmeza.warrantynote

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RepairsTest {

    /**
     * These are dates 0 to 3 months before today, so m[0] is today and m[3] is three months ago;
     * dateFromToday takes months first.
     */
    private val m = (0 downTo -3).map { dateFromToday(it) }

    private fun repairs(): View = launchMain().run {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_repairs
        idle()
        findViewById<View>(R.id.scroll_view)
    }

    private fun View.tap(id: Int) { findViewById<View>(id).performClick(); idle() }

    /**
     * Clicks row pos in the latest platform AlertDialog's list, then idles so the choice is
     * applied.
     */
    private fun pick(pos: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, pos, 0)
        idle()
    }

    private fun View.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun rows(root: View) = root.findViewById<LinearLayout>(R.id.ll_repair_timeline).let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }
    }

    @Test
    fun addLogWithPickersAndValidation() {
        val fridge = Device(name = "冰箱").also { DeviceRepository.add(it) }
        val root = repairs()
        root.click("+ 记录一次保养")
        // Device row 1 picks the fridge, because row 0 clears the link, as pick(0) later shows by
        // leaving deviceId null. Status row 2 gives 更换部件.
        root.tap(R.id.tv_device_picker); pick(1)
        root.tap(R.id.tv_status_picker); pick(2)
        // Once trimmed, ' 换 ' is one character, below the two-character minimum. The description
        // is checked before the date.
        root.edit(R.id.et_fault_desc, " 换 ")
        root.click("保存")
        assertEquals("请填写保养描述（至少 2 个字）", ShadowToast.getTextOfLatestToast())
        root.edit(R.id.et_fault_desc, "更换滤芯")
        root.click("保存")
        assertEquals("请选择保养日期", ShadowToast.getTextOfLatestToast())
        assertEquals(0, CareLogRepository.count())
        root.tap(R.id.tv_repair_date)
        val date = dateFromToday(0, -3)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // The stored date is yyyy-MM-dd, and DatePicker months are zero-based, hence the - 1.
            updateDate(date.take(4).toInt(), date.substring(5, 7).toInt() - 1, date.takeLast(2).toInt())
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        root.click("保存")
        assertEquals("保养记录已保存", ShadowToast.getTextOfLatestToast())
        val log = CareLogRepository.getAll().single()
        // The id and createdAt are generated, so they are taken from the saved log. The operator
        // defaults to 我 and the note to empty.
        assertEquals(CareLog(log.id, fridge.id, "我", "更换部件", date, "更换滤芯", "", log.createdAt), log)
        assertEquals(View.GONE, root.findViewById<View>(R.id.card_form).visibility)
    }

    @Test
    fun editKeepsIdDeleteConfirmsAndLogsSurviveRestart() {
        val fridge = Device(name = "冰箱").also { DeviceRepository.add(it) }
        val log = CareLog(deviceId = fridge.id, operator = "小王", actionType = "检查", date = m[0],
            description = "检查密封条", note = "正常").also { CareLogRepository.add(it) }
        var root = repairs()
        root.click("编辑")
        val form = listOf(R.id.tv_device_picker, R.id.tv_status_picker, R.id.tv_repair_date,
            R.id.et_service_provider, R.id.et_fault_desc, R.id.et_result).map { root.text(it) }
        assertEquals(listOf("冰箱", "检查", m[0], "小王", "检查密封条", "正常"), form)
        root.tap(R.id.tv_device_picker); pick(0)
        root.edit(R.id.et_fault_desc, "检查门封")
        root.click("保存")
        // Re-initializing the repository reloads what was persisted, so the edit must have been
        // stored with its id unchanged.
        CareLogRepository.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf(log.copy(deviceId = null, description = "检查门封")), CareLogRepository.getAll())
        root = repairs()
        assertEquals("未关联设备", rows(root).single().text(R.id.tv_repair_device))
        root.click("删除")
        // Delete waits for the confirmation before it removes anything.
        assertEquals(1, CareLogRepository.count())
        confirmDialog()
        assertEquals(0, CareLogRepository.count())
        assertEquals(emptyList<View>(), rows(root))
    }

    @Test
    fun timelineNewestFirstWithRowsAndFilters() {
        val ac = Device(name = "空调").also { DeviceRepository.add(it) }
        // The logs are added out of date order, and the timeline must still put the newest first.
        listOf(CareLog(actionType = "清洁", date = m[2], description = "清洗滤网"),
            CareLog(deviceId = ac.id, operator = "小李", actionType = "检查", date = m[0],
                description = "检查电源", note = "无异常"),
            CareLog(actionType = "断电封存", date = m[1], description = "入冬封存"),
            CareLog(actionType = "其他", date = m[3], description = "记录一下")).forEach { CareLogRepository.add(it) }
        val root = repairs()
        val dates = { rows(root).map { it.text(R.id.tv_repair_date) } }
        assertEquals(listOf(m[0], m[1], m[2], m[3]), dates())
        val first = rows(root).first()
        // The description line carries a tip built from the action and the device name, and this
        // 検查-row's accent uses the warning colour.
        assertEquals(listOf("检查", "空调", m[0], "检查电源\n提示：检查后留意空调的异常，必要时报修", "无异常", "小李", "编辑", "删除"),
            texts(first))
        assertEquals(root.context.getColor(R.color.warning),
            (first.findViewById<View>(R.id.view_care_accent).background as ColorDrawable).color)
        // 本月 keeps only this month's logs; 清洁/封存 keeps the cleaning and sealing actions.
        root.click("本月")
        assertEquals(listOf(m[0]), dates())
        root.click("清洁/封存")
        assertEquals(listOf(m[1], m[2]), dates())
        root.click("全部")
        assertEquals(4, dates().size)
    }

    @Test
    fun statsFollowDataAndEmptyShowsPlaybook() {
        val root = repairs()
        val empty = root.findViewById<View>(R.id.card_repairs_empty)
        val playbook = root.findViewById<View>(R.id.card_care_playbook)
        assertEquals(listOf(true, true, "还没有保养记录", "共 0 条"),
            listOf(empty.isShown, playbook.isShown, root.text(R.id.tv_repair_latest_summary), root.text(R.id.tv_repair_count)))
        // A log from two months back leaves the 本月 filter empty, so the empty card shows, while
        // the playbook hides because records exist.
        CareLogRepository.add(CareLog(date = m[2], description = "旧的记录"))
        root.click("本月")
        assertEquals(listOf(true, false), listOf(empty.isShown, playbook.isShown))
        val long = "清洁扫地机器人的滚刷、边刷、尘盒和滤网，并擦拭传感器"
        CareLogRepository.add(CareLog(date = m[0], description = long))
        idle()
        // After a log dated today, the first counter shows this month's count, and the latest
        // summary keeps the first 24 characters of the description.
        assertEquals(listOf("1", "本月保养 1 次", "2", "累计记录 2 条", "共 2 条", "最近一次：" + long.take(24), false, false),
            listOf(R.id.tv_total_cost, R.id.tv_stats_label, R.id.tv_repairs_count, R.id.tv_stats_label_total,
                R.id.tv_repair_count, R.id.tv_repair_latest_summary).map { root.text(it) } + listOf(empty.isShown, playbook.isShown))
    }
}
