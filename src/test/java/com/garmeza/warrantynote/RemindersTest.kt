/*
 * Robolectric tests of the reminders tab: the month calendar strip and its day filter, the
 * schedule counters, the month focus list and date track, month-grouped reminder cards and their
 * actions. Each test builds devices whose warranty ends on a chosen day and adds them to
 * DeviceRepository before launch. It then opens the tab through the bottom navigation. The month
 * buttons move the shown month, and the month label, month counter and cards follow it.
 */
package com.garmeza.warrantynote

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.main.DeviceRegistryFragment
import com.garmeza.warrantynote.ui.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * The strip's children are indexed by day of month, so today's cell is child today - 1.
     */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    /** A device whose end date is [months] from now, on [day] (today when null). */
    private fun add(name: String, months: Int = 0, day: Int? = null, room: String = "", category: String = "") =
        Device(name = name, warrantyMonths = 48, room = room, category = category, purchaseDate = Calendar.getInstance().run {
            // With 48 warranty months, moving to the target day and then back 48 months makes that
            // day the end date. For example, months = 1 and day = 20 give an end on the 20th of
            // next month. Calendar clamps the day to the month's length when it adds months.
            add(Calendar.MONTH, months); day?.let { set(Calendar.DAY_OF_MONTH, it) }; add(Calendar.MONTH, -48)
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time)
        }).also { DeviceRepository.add(it) }

    /**
     * The seed has one end date today, one on the 15th of last month, four next month on days 20,
     * 10, 25 and 12, and seven on the 15th two months out, plus an undated lamp.
     */
    private fun seed() {
        add("空调", room = "客厅", category = "家电")
        add("电视", -1, 15, category = "影音")
        listOf("冰箱" to 20, "洗衣机" to 10, "烤箱" to 25, "微波炉" to 12).forEach { add(it.first, 1, it.second) }
        repeat(7) { add("备用$it", 2, 15) }
        DeviceRepository.add(Device(name = "台灯"))
        // The fan keeps a purchase date but has zero warranty months; together with the lamp it
        // makes the missing count of 2.
        DeviceRepository.update(add("风扇").apply { warrantyMonths = 0 })
    }

    private fun reminders(): MainActivity = launchMain().also {
        it.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_reminders
        idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.texts(id: Int) = texts(findViewById<View>(id))
    private fun month(offset: Int) = Calendar.getInstance().run { add(Calendar.MONTH, offset); "${get(Calendar.YEAR)}年${get(Calendar.MONTH) + 1}月" }
    private fun MainActivity.shownTab() = supportFragmentManager.fragments.single { it.isVisible }

    @Test
    fun calendarStripPagesMonthsAndFiltersByDay() {
        seed()
        val main = reminders()
        val days = main.findViewById<ViewGroup>(R.id.ll_week_days)
        // Any day other than today.
        val other = if (today == 1) 2 else 1
        assertEquals(month(0), main.text(R.id.tv_calendar_month))
        assertEquals(ContextCompat.getColor(main, R.color.brand), (days.getChildAt(today - 1) as TextView).currentTextColor)
        assertEquals(ContextCompat.getColor(main, R.color.text_primary), (days.getChildAt(other - 1) as TextView).currentTextColor)
        // Clicking a day filters the list to that day, and clicking the same day again clears the
        // filter back to the whole month.
        days.getChildAt(today - 1).performClick(); idle()
        assertEquals("$today 日到期：1 项", main.text(R.id.tv_reminder_day_filter))
        assertTrue(main.texts(R.id.ll_reminders_container).contains("空调 保修到期"))
        days.getChildAt(other - 1).performClick(); idle()
        assertEquals(listOf("这段时间没有到期的设备"), main.texts(R.id.ll_reminders_container))
        days.getChildAt(other - 1).performClick(); idle()
        assertEquals("显示本月全部到期", main.text(R.id.tv_reminder_day_filter))
        main.window.decorView.click("下月")
        assertEquals(month(1), main.text(R.id.tv_calendar_month))
        // Next month holds the four devices seeded there.
        assertEquals("共 4 项", main.text(R.id.tv_reminders_count))
        main.window.decorView.click("上月"); main.window.decorView.click("上月")
        assertEquals(month(-1), main.text(R.id.tv_calendar_month))
        assertTrue(main.texts(R.id.ll_reminders_container).contains("电视 保修到期"))
    }

    @Test
    fun scheduleOverviewFocusListAndDateTrack() {
        seed()
        val main = reminders()
        val counts = listOf(R.id.tv_sched_week, R.id.tv_sched_month, R.id.tv_sched_overdue, R.id.tv_sched_missing)
        // This month, the air conditioner ends both this week and this month, and the TV is
        // overdue. After paging, only the month count follows the shown month.
        assertEquals(listOf("1", "1", "1", "2"), counts.map { main.text(it) })
        main.window.decorView.click("下月")
        assertEquals(listOf("1", "4", "1", "2"), counts.map { main.text(it) })
        assertEquals("本月有 4 台设备保修到期", main.text(R.id.tv_month_focus_count))
        val focus = main.texts(R.id.ll_schedule_focus)
        // The focus list orders the month's end dates by day (10, 12, 20) and stops at three,
        // which leaves out the oven on the 25th.
        assertEquals(listOf("洗衣机 保修到期", "微波炉 保修到期", "冰箱 保修到期"), focus.filter { it.endsWith("保修到期") })
        assertTrue(focus.any { it.startsWith("洗衣机 的保修还剩") })
        val track = main.texts(R.id.ll_reminder_track)
        assertEquals(24, track.size)
        // Each name follows a status label. The air conditioner, ending today, gets the same
        // overdue label as the TV and comes after it.
        assertEquals(listOf("已过期", "电视", "已过期", "空调"), track.take(4))
        assertEquals(listOf("洗衣机", "微波炉", "冰箱", "烤箱"), track.slice(listOf(5, 7, 9, 11)))
        main.window.decorView.click("去设备页")
        assertTrue(main.shownTab() is DeviceRegistryFragment)
    }

    @Test
    fun reminderCardsUnderMonthHeaders() {
        seed()
        val main = reminders()
        val end = Calendar.getInstance()
        // The group starts with the month header, then the two-digit month and day, the title, a
        // details line that joins room, category and days left, and the actions.
        assertEquals(listOf(month(0), "%02d".format(end.get(Calendar.MONTH) + 1), "%02d".format(today),
            "空调 保修到期", "房间：客厅 · 类别：家电 · 保修剩 0 天", "已处理", "编辑", "删除"), main.texts(R.id.ll_reminders_container))
        main.window.decorView.click("上月")
        val cards = main.texts(R.id.ll_reminders_container)
        // Index 1, the month number, is skipped; last month's card shows day 15.
        assertEquals(listOf(month(-1), "15", "电视 保修到期", "类别：影音 · 保修已过期"), cards.slice(listOf(0, 2, 3, 4)))
    }

    @Test
    fun cardActionsDoneDeleteEdit() {
        // All three warranties end today. The first card is the air conditioner's, so its done
        // action removes it, then delete takes the TV, which leaves the fridge to edit.
        val done = add("空调"); val gone = add("电视"); add("冰箱")
        val main = reminders()
        val list = main.findViewById<View>(R.id.ll_reminders_container)
        list.click("已处理"); confirmDialog()
        assertNull(DeviceRepository.findById(done.id))
        assertEquals("已处理，设备已移除", ShadowToast.getTextOfLatestToast())
        list.click("删除"); confirmDialog()
        assertNull(DeviceRepository.findById(gone.id))
        list.click("编辑"); idle()
        assertTrue(main.shownTab() is DeviceRegistryFragment)
        assertTrue(texts(dialogView()).contains("冰箱"))
    }

    @Test
    fun emptyCardAddButtonOpensDevices() {
        DeviceRepository.add(Device(name = "台灯"))
        val main = reminders()
        main.window.decorView.withText("还没有填写保修日期的设备")
        main.window.decorView.click("添加设备")
        assertTrue(main.shownTab() is DeviceRegistryFragment)
    }
}
