/*
 * Robolectric tests that drive MainActivity's devices tab through its real views and dialogs, and
 * check the results against DeviceRepository and TagRepository. The helpers put devices straight
 * into the repository, open the tab, and lay out the list so its rows exist. They read the row
 * texts, the count label and the latest toast. The tests cover adding and editing, deleting and
 * reloading, decimal-comma prices, search and warranty filters, room grouping, and entry points
 * from other tabs.
 */
package com.garmeza.warrantynote

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.View.MeasureSpec.*
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.main.DevicesFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevicesTest {

    /**
     * Builds a device, runs f for any other fields, adds it to DeviceRepository and returns it.
     * Room defaults to 客厅 and category to 大家电.
     */
    private fun dev(name: String, room: String = "客厅", cat: String = "大家电", bought: String = "", months: Int = 0, f: Device.() -> Unit = {}) =
        Device(name = name, room = room, category = cat, purchaseDate = bought, warrantyMonths = months).apply(f).also { DeviceRepository.add(it) }

    /**
     * Selects the devices tab through the bottom navigation and returns the view of the fragment
     * tagged tag_devices.
     */
    private fun tab(): View = launchMain().run {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_devices
        idle()
        supportFragmentManager.findFragmentByTag("tag_devices")!!.requireView()
    }

    /**
     * The RecyclerView has no children until it is measured and laid out. An exact 1080-pixel
     * width and an unspecified height lay out the rows so their texts can be read.
     */
    private fun rows(root: View): List<String> {
        val rv = root.findViewById<RecyclerView>(R.id.rv_devices)
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(0, UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return texts(rv)
    }

    /**
     * Keeps only the known names, in this fixed order, so the assertions check which devices are
     * shown, not their on-screen order.
     */
    private fun names(root: View) = rows(root).let { r -> listOf("电视", "冰箱", "洗衣机", "音箱", "台灯").filter { it in r } }

    private fun count(root: View) = root.findViewById<TextView>(R.id.tv_device_count).text.toString()

    /**
     * Walks up from v to the first view with a click listener and clicks it. This lets a tap on a
     * text reach the card or header that owns it.
     */
    private fun tap(v: View) = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick().also { idle() }

    /**
     * Clicks 保存 and returns the latest toast, which holds either a validation message or 已保存.
     */
    private fun save(form: View) = form.click("保存").let { ShadowToast.getTextOfLatestToast() }

    @Test
    fun addDeviceInSheetForm() {
        tab().click("＋ 添加")
        val form = dialogView()
        // Each save reports the next missing required field in turn: name, then room, then
        // category. Nothing is stored until all three are set.
        assertEquals("请填写设备名称", save(form))
        form.findViewById<EditText>(R.id.et_name).setText("冰箱")
        assertEquals("请选择所在空间", save(form))
        form.click("厨房")
        assertEquals("请选择设备分类", save(form))
        assertTrue(DeviceRepository.getAll().isEmpty())
        form.click("大家电")
        mapOf(R.id.et_brand to "海尔", R.id.et_model to "BCD", R.id.et_serial to "SN9", R.id.et_warranty to "24",
            R.id.et_filter_cycle to "90", R.id.et_price to "3999", R.id.et_note to "门").forEach { (id, v) -> form.findViewById<EditText>(id).setText(v) }
        form.findViewById<View>(R.id.layout_purchase_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val d = dateFromToday(-1).split("-").map { it.toInt() }
        // The picker's month is zero-based, so the yyyy-MM-dd month becomes d[1] - 1.
        picker.updateDate(d[0], d[1] - 1, d[2])
        picker.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("已保存", save(form))
        val s = DeviceRepository.getAll().single()
        // Compares the whole record. The generated id and createdAt are copied from the stored
        // device because the test cannot know them ahead of time.
        assertEquals(Device(s.id, "冰箱", "海尔", "BCD", "SN9", dateFromToday(-1), 24, "厨房", "大家电", 3999.0, "门", 90, "", s.createdAt), s)
    }

    @Test
    fun editKeepsIdDeleteAsksDataSurvivesRestart() {
        val tv = dev("电视") { price = 12.5; filterLastChangeDate = dateFromToday(0) }
        dev("空调")
        // The first addRoom returns true and the duplicate returns false.
        assertTrue(TagRepository.addRoom("书房") && !TagRepository.addRoom("书房"))
        var root = tab()
        // Lays out the list so that the tap below can find the 电视 card.
        rows(root)
        tap(root.findViewById<View>(R.id.rv_devices).withText("电视"))
        val form = dialogView()
        // The stored price 12.5 must appear in the form as 12.50.
        assertTrue(texts(form).containsAll(listOf("编辑设备", "电视", "12.50")))
        form.findViewById<EditText>(R.id.et_name).setText("电视机")
        save(form)
        assertEquals(tv.copy(name = "电视机"), DeviceRepository.findById(tv.id))
        // The check after the reload shows which card was deleted: only 电视机 is left under 客厅（1）.
        root.findViewById<RecyclerView>(R.id.rv_devices).getChildAt(2).withText("删除").performClick()
        confirmDialog()
        // Calling init again reloads both repositories from MMKV, as after a restart. The edit,
        // the deletion and the added room must all come back.
        RuntimeEnvironment.getApplication().let { DeviceRepository.init(it); TagRepository.init(it) }
        root = tab()
        // take(3) covers the header, its ▾ marker and the first card. Removing ▾ leaves the header
        // text and the card name.
        assertEquals(listOf("客厅（1）", "电视机"), rows(root).take(3) - "▾")
        assertTrue("书房" in TagRepository.getRooms())
    }

    @Test
    @Config(qualifiers = "de")
    fun priceSurvivesEditInDecimalCommaLocale() {
        val tv = dev("电视") { price = 12.5 }
        tap(tab().findViewById<View>(R.id.rv_devices).withText("电视"))
        save(dialogView())
        assertEquals(12.5, DeviceRepository.findById(tv.id)!!.price, 0.0)
        val page = DevicesFragment()
        launchMain().supportFragmentManager.beginTransaction().add(R.id.fragment_container, page).commitNow()
        page.openEditForm(tv.id)
        page.requireView().findViewById<View>(R.id.btn_save).performClick()
        assertEquals(12.5, DeviceRepository.findById(tv.id)!!.price, 0.0)
    }

    @Test
    fun searchWarrantyChipsAndFilterSheet() {
        // The purchase dates make the chip checks below hold: only 电视 is within 30 days, 电视 and 冰箱
        // are within 90, and only 洗衣机 is expired.
        dev("电视", bought = dateFromToday(-12, 10), months = 12)
        dev("冰箱", "厨房", "厨房电器", bought = dateFromToday(-12, 60), months = 12)
        dev("洗衣机", "阳台", bought = dateFromToday(-24), months = 12) { serial = "XYZ1" }
        dev("音箱", cat = "数码产品", bought = dateFromToday(0), months = 24) { brand = "索尼"; model = "M7" }
        dev("台灯", "主卧")
        val root = tab()
        val search = root.findViewById<EditText>(R.id.et_search)
        // The expected hits show that search covers name, brand, model and serial, and ignores
        // case (m7, xyz).
        for ((q, hit) in listOf("冰" to "冰箱", "索尼" to "音箱", "m7" to "音箱", "xyz" to "洗衣机")) {
            search.setText(q)
            assertEquals(q, listOf(hit), names(root))
        }
        search.setText("无")
        // The label reads shown / total.
        assertEquals("0 / 5", count(root))
        assertTrue(root.findViewById<View>(R.id.card_empty).isShown)
        root.findViewById<View>(R.id.iv_clear_search).performClick()
        // Each chip applies a WarrantyRiskBucket, following the rules in its matches method.
        for ((chip, hits) in listOf("30 天内到期" to listOf("电视"), "90 天内到期" to listOf("电视", "冰箱"), "已过保" to listOf("洗衣机"))) {
            root.click(chip)
            assertEquals(chip, hits, names(root))
        }
        root.click("全部")
        root.click("筛选")
        // Picking a room in the sheet does not filter yet: the count stays 5 / 5 until 完成 is
        // pressed, and then drops to 2 / 5.
        dialogView().findViewById<Spinner>(R.id.spinner_room).setSelection(1)
        idle()
        assertEquals("5 / 5", count(root))
        dialogView().click("完成")
        assertEquals("2 / 5", count(root))
        root.click("筛选")
        // Index 0 clears the room choice, so only the 数码产品 category applies.
        dialogView().findViewById<Spinner>(R.id.spinner_room).setSelection(0)
        dialogView().click("数码产品")
        dialogView().click("完成")
        assertEquals(listOf("音箱"), names(root))
    }

    @Test
    fun roomGroupsCollapseAndCardOpensForm() {
        // A blank room puts 台灯 under the 未分区 header. Headers are picked out by their full-width
        // parenthesis.
        dev("电视"); dev("音箱"); dev("台灯", "")
        val root = tab()
        assertEquals(listOf("未分区（1）", "客厅（2）"), rows(root).filter { "（" in it })
        val rv = root.findViewById<View>(R.id.rv_devices)
        // Tapping the header collapses 客厅 and hides its two devices. The second tap shows them
        // again.
        tap(rv.withText("客厅（2）"))
        assertEquals(listOf("台灯"), names(root))
        tap(rv.withText("客厅（2）"))
        assertEquals(listOf("电视", "音箱", "台灯"), names(root))
        // Tapping a device card opens the edit form for that device.
        tap(rv.withText("台灯"))
        assertTrue(texts(dialogView()).containsAll(listOf("编辑设备", "台灯")))
    }

    @Test
    fun entryPointsFromOtherTabs() {
        val tv = dev("电视")
        dev("冰箱", "厨房", "厨房电器")
        val main = launchMain()
        // Called from outside the tab, this must select the devices tab and open the edit form.
        main.navigateToDevicesAndEdit(tv.id)
        idle()
        assertEquals(R.id.tab_devices, main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(texts(dialogView()).containsAll(listOf("编辑设备", "电视")))
        ShadowDialog.getLatestDialog().dismiss()
        val root = main.supportFragmentManager.findFragmentByTag("tag_devices")!!.requireView()
        main.navigateToDevicesWithCategory("厨房电器"); idle()
        assertEquals(listOf("冰箱"), names(root))
        // Passing an empty category clears the category filter before the room is applied.
        main.navigateToDevicesWithCategory(""); main.navigateToDevicesWithRoom("客厅"); idle()
        assertEquals(listOf("电视"), names(root))
        main.navigateToCabinetWithWarrantyFilter(WarrantyRiskBucket.WITHIN_30); idle()
        assertEquals(R.id.chip_warranty_30, root.findViewById<ChipGroup>(R.id.chip_group_warranty).checkedChipId)
        // Neither device was given warranty months, and the count confirms that none falls in the
        // 30-day bucket.
        assertEquals("0 / 2", count(root))
    }

    @Test
    fun olderDevicesPageOpensWhenHosted() {
        dev("电视")
        val page = DevicesFragment()
        launchMain().supportFragmentManager.beginTransaction().add(R.id.fragment_container, page).commitNow()
        idle()
        assertTrue(texts(page.requireView()).containsAll(listOf("全部设备（1）", "电视")))
    }
}
