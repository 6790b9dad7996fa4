/*
 * Robolectric tests of the main screen's bottom tabs and of the overview tab: its counters, today
 * suggestions, warranty timeline, room and category ledgers, and the expiring and filter
 * sub-pages. Each test writes devices and care logs to DeviceRepository and CareLogRepository,
 * which it expects to start empty, then reads what the overview renders through texts and
 * withText. Navigation is checked by the tags of the visible fragments, one tab at a time.
 * Hand-offs to other tabs are checked by the dialog they open.
 */
package com.garmeza.warrantynote

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.today.TodayContent
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OverviewTest {

    /**
     * Comparing this to a one-element list proves that a tab switch hides the previous tab's
     * fragment.
     */
    private fun shown(m: MainActivity) = m.supportFragmentManager.fragments.filter { it.isVisible }.map { it.tag }

    private fun page(m: MainActivity) = m.findViewById<View>(R.id.fragment_container)

    /**
     * Setting selectedItemId runs the navigation listener as a tap would, and idle then commits
     * the fragment change.
     */
    private fun select(m: MainActivity, id: Int) {
        m.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        idle()
    }

    /**
     * Labels sit inside clickable rows, so the click climbs to the first clickable ancestor, which
     * holds the listener.
     */
    private fun View.tap(text: String) {
        var v = withText(text)
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Bought 300 days ago with 12 months of warranty, the device's warranty ends about 65 days
     * ahead, which the tests count as expiring.
     */
    private fun expiring(name: String) = Device(name = name, purchaseDate = dateFromToday(days = -300), warrantyMonths = 12)

    @Test
    fun tabsSwitchAndSurviveRecreation() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ids = listOf(R.id.tab_devices, R.id.tab_reminders, R.id.tab_repairs, R.id.tab_settings, R.id.tab_overview)
        val tags = listOf("tag_devices", "tag_reminders", "tag_repairs", "tag_settings", "tag_overview")
        for (i in ids.indices) {
            select(c.get(), ids[i])
            assertEquals(listOf(tags[i]), shown(c.get()))
        }
        select(c.get(), R.id.tab_repairs)
        // After recreation the restored selection must still be repairs, with one visible fragment
        // rather than a duplicate.
        c.recreate()
        idle()
        assertEquals(R.id.tab_repairs, c.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertEquals(listOf("tag_repairs"), shown(c.get()))
    }

    @Test
    fun statsFollowDevicesAndCareLogs() {
        val m = launchMain()
        val ids = listOf(R.id.tv_devices_count, R.id.tv_attention_count, R.id.tv_expiring_count, R.id.tv_maintenance_count, R.id.tv_repairs_count)
        fun stats() = ids.map { m.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("0", "0", "0", "0", "0"), stats())
        DeviceRepository.add(expiring("冰箱"))
        DeviceRepository.add(Device(name = "电视", purchaseDate = dateFromToday(days = -800), warrantyMonths = 12))
        DeviceRepository.add(Device(name = "风扇"))
        // No idle runs between add and read, so the counters must refresh at once. The TV's
        // warranty ended about 435 days ago, so it is not expiring, and the fan has no dates.
        assertEquals(listOf("3", "2", "1", "3", "0"), stats())
        CareLogRepository.add(CareLog(date = dateFromToday()))
        CareLogRepository.add(CareLog(date = dateFromToday(days = -40)))
        assertEquals(listOf("3", "2", "1", "2", "1"), stats())
    }

    @Test
    fun tabPageShowsPromoAndClearsStatusBar() {
        val m = launchMain()
        page(m).withText("家电质保一本账")
        val root = m.supportFragmentManager.findFragmentByTag("tag_overview")!!.requireView()
        // A 24-pixel status-bar inset must become the root's top padding.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0)).build())
        assertEquals(24, root.paddingTop)
    }

    @Test
    fun todaySuggestionsOpenTheirPages() {
        val m = launchMain()
        DeviceRepository.add(expiring("冰箱"))
        DeviceRepository.add(Device(name = "风扇"))
        // Tapping a suggestion switches to the devices tab and opens that device's edit dialog.
        page(m).tap("冰箱")
        assertEquals(listOf("tag_devices"), shown(m))
        assertTrue(texts(dialogView()).containsAll(listOf("编辑设备", "冰箱")))
        select(m, R.id.tab_overview)
        // Only the fan lacks dates, hence the count of 1.
        page(m).tap("1 台设备缺少购买日期或质保时长")
        assertEquals(listOf("tag_devices"), shown(m))
        select(m, R.id.tab_overview)
        page(m).tap("清洁、换滤芯或报修后随手记下")
        assertEquals(listOf("tag_repairs"), shown(m))
        page(m).withText("新增保养记录")
    }

    @Test
    fun timelineListsEightByEndDate() {
        val m = launchMain()
        DeviceRepository.add(Device(name = "风扇"))
        assertTrue(m.findViewById<View>(R.id.card_timeline_empty).isShown)
        (1..9).forEach { DeviceRepository.add(Device(name = "d$it", purchaseDate = dateFromToday(days = -it), warrantyMonths = 12)) }
        val line = m.findViewById<ViewGroup>(R.id.ll_timeline_container)
        // Purchases 1 to 9 days back with equal warranty end in that order, d9 first. The list is
        // sorted by end date and cut to eight rows, which drops d1. Each row's second text is the
        // device name.
        assertEquals((9 downTo 2).map { "d$it" }, (0 until line.childCount).map { texts(line.getChildAt(it))[1] })
        line.getChildAt(0).performClick()
        idle()
        assertTrue(texts(dialogView()).containsAll(listOf("编辑设备", "d9")))
    }

    @Test
    fun ledgerOpensDevicesAndRoomsSummarize() {
        val m = launchMain()
        DeviceRepository.add(Device(name = "冰箱", room = "厨房", category = "大家电"))
        DeviceRepository.add(Device(name = "电视", room = "客厅", category = "影音"))
        DeviceRepository.add(Device(name = "风扇", room = "客厅"))
        assertEquals(listOf("客厅", "影音", "2 台", "厨房", "大家电", "1 台"), texts(m.findViewById(R.id.ll_rooms_container)))
        // The uncategorized entry opens the device list unfiltered (3 / 3), while a named category
        // filters it to its own devices (1 / 3).
        m.findViewById<View>(R.id.ll_category_ledger).tap("未分类")
        page(m).withText("3 / 3")
        select(m, R.id.tab_overview)
        m.findViewById<View>(R.id.ll_category_ledger).tap("影音")
        page(m).withText("1 / 3")
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun expiringPageListsEditsAndDeletes() {
        val m = launchMain()
        val card = m.findViewById<View>(R.id.card_expiring)
        card.performClick()
        // With nothing expiring, the card only shows a toast.
        assertEquals("暂无即将到期的设备", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("tag_overview"), shown(m))
        DeviceRepository.add(expiring("冰箱"))
        DeviceRepository.add(expiring("洗衣机"))
        DeviceRepository.add(Device(name = "电视", purchaseDate = dateFromToday(days = -800), warrantyMonths = 12))
        // The air conditioner's warranty ends about 355 days out and the TV's ended long ago, so
        // neither belongs on the page.
        DeviceRepository.add(Device(name = "空调", purchaseDate = dateFromToday(days = -10), warrantyMonths = 12))
        card.performClick()
        idle()
        val t = texts(page(m))
        assertTrue("冰箱" in t && "洗衣机" in t && "电视" !in t && "空调" !in t)
        // The first delete found depth-first belongs to the fridge's row, and the confirm removes
        // it.
        page(m).click("删除")
        confirmDialog()
        assertTrue("冰箱" !in texts(page(m)))
        page(m).click("‹ 返回")
        assertEquals(listOf("tag_overview"), shown(m))
        card.performClick()
        idle()
        page(m).click("编辑")
        assertEquals(listOf("tag_devices"), shown(m))
        assertTrue(texts(dialogView()).containsAll(listOf("编辑设备", "洗衣机")))
    }

    @Test
    fun filterTimerRecordsTodaysChange() {
        val m = launchMain()
        DeviceRepository.add(Device(name = "风扇", filterCycleDays = 30))
        // The air conditioner, last changed 20 days ago on a 10-day cycle, is overdue. The fan has
        // a cycle but no change date and is not counted overdue. The fridge has no cycle and is
        // left off the page.
        DeviceRepository.add(Device(name = "空调", filterCycleDays = 10, filterLastChangeDate = dateFromToday(days = -20)))
        DeviceRepository.add(Device(name = "冰箱"))
        page(m).click("滤芯寿命 ›")
        val t = texts(page(m))
        assertTrue(t.containsAll(listOf("2 台设备设有滤芯，1 台已超期", "风扇", "空调")) && "冰箱" !in t)
        page(m).tap("空调")
        confirmDialog()
        // Index 1 is the air conditioner, by insertion order.
        assertEquals(dateFromToday(), DeviceRepository.getAll()[1].filterLastChangeDate)
        page(m).withText("2 台设备设有滤芯，0 台已超期")
        m.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(listOf("tag_overview"), shown(m))
        page(m).click("滤芯寿命 ›")
        // Once another tab is selected, a back press no longer returns to the overview or its
        // sub-page.
        select(m, R.id.tab_devices)
        assertEquals(listOf("tag_devices"), shown(m))
        m.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(listOf("tag_devices"), shown(m))
    }

    @Test
    fun todayContentComesFromResources() {
        val ctx = RuntimeEnvironment.getApplication()
        // Random picks must come from the resource arrays. Month 7 has a titled season entry and
        // month 9 has none.
        assertTrue(TodayContent.randomSeasonPhrase(ctx) in ctx.resources.getStringArray(R.array.today_season_phrases))
        assertTrue(TodayContent.randomTip(ctx) in ctx.resources.getStringArray(R.array.today_tip_pool))
        assertEquals("盛夏节能", TodayContent.seasonForMonth(7, ctx)?.title)
        assertNull(TodayContent.seasonForMonth(9, ctx))
    }
}
