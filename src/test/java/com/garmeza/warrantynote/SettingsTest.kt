/*
 * Robolectric tests of the settings tab: the profile nickname and days of use, room and category
 * tags, text export and clearing, summary capsules and per-room rows, quick entries, and the about
 * and web pages. Each test seeds MMKV or the repositories, then opens the tab through settings().
 * It then checks toasts, clipboard text and what other screens show after each hand-off.
 */
package com.garmeza.warrantynote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.garmeza.warrantynote.config.AppConfig
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.about.AboutAppActivity
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun settings(): MainActivity = launchMain().also {
        it.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_settings
        idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()


    /**
     * Fills a room or category input and presses the matching add button; any id other than the
     * room input goes to the category button. Returns the last toast.
     */
    private fun MainActivity.add(input: Int, text: String): CharSequence? {
        findViewById<EditText>(input).setText(text)
        findViewById<View>(if (input == R.id.et_room_input) R.id.btn_room_add else R.id.btn_category_add).performClick()
        return toast()
    }

    /**
     * Returns the text of the clipboard's first item and fails if nothing was copied.
     */
    private fun clip(main: MainActivity) =
        main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun profileNicknameHouseAndDays() {
        // A first launch two days back shows 3 days, so today counts as a day.
        MMKV.defaultMMKV().encode("personal_first_launch", System.currentTimeMillis() - 2 * 86_400_000L)
        var main = settings()
        var nick = main.findViewById<TextView>(R.id.tv_about_app_name)
        // With no nickname yet, the text is empty, 我的家 is the hint, and the header falls back to
        // it.
        assertEquals("|我的家", "${nick.text}|${nick.hint}")
        assertTrue(texts(main.window.decorView).containsAll(listOf("我的家", "已陪伴你 3 天")))
        fun edit(name: String) {
            nick.performClick()
            idle()
            (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as EditText).setText(name)
            confirmDialog()
        }
        edit("小明")
        assertEquals("小明", nick.text.toString())
        // Relaunching reads the nickname back from storage.
        main = settings()
        nick = main.findViewById(R.id.tv_about_app_name)
        assertEquals("小明", nick.text.toString())
        // A blank name falls back to the default.
        edit(" ")
        assertEquals("我的家", nick.text.toString())
    }

    @Test
    fun roomsAndCategoriesAddRemove() {
        val main = settings()
        assertEquals("请输入名称", main.add(R.id.et_room_input, " "))
        assertEquals("该房间已存在", main.add(R.id.et_room_input, "客厅"))
        assertEquals("房间已添加", main.add(R.id.et_room_input, "书房"))
        assertEquals("该品类已存在", main.add(R.id.et_category_input, "大家电"))
        assertEquals("品类已添加", main.add(R.id.et_category_input, "音响"))
        val rooms = main.findViewById<FlexboxLayout>(R.id.flex_rooms)
        // Six default rooms plus the added 书房.
        assertEquals(7, rooms.childCount)
        rooms.getChildAt(0).findViewById<View>(R.id.iv_chip_close).performClick()
        rooms.getChildAt(6).findViewById<View>(R.id.iv_chip_close).performClick()
        // The expected list still has 客厅, so the close on the first chip leaves it in place, while
        // the close on the seventh removes the added 书房.
        assertEquals(listOf("客厅", "厨房", "主卧", "次卧", "卫生间", "阳台"), texts(rooms))
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_devices
        idle()
        main.window.decorView.click("筛选")
        // The new category reaches the devices tab's filter dialog.
        assertTrue("音响" in texts(dialogView()))
    }

    @Test
    fun exportCopyAndClearAll() {
        val fridge = Device(name = "冰箱", brand = "海尔", room = "厨房")
        DeviceRepository.add(fridge)
        CareLogRepository.add(CareLog(deviceId = fridge.id, date = dateFromToday(), description = "除霜"))
        TagRepository.addRoom("书房")
        val main = settings()
        val root = main.window.decorView
        val preview = main.findViewById<TextView>(R.id.tv_export_preview)
        root.click("导出文本")
        assertEquals("已导出并复制到剪贴板", toast())
        assertEquals(clip(main), preview.text.toString())
        assertTrue(listOf("1. 冰箱", "品牌型号：海尔", "1. ${dateFromToday()} 清洁 · 冰箱", "说明：除霜").all { it in clip(main) })
        root.click("清空")
        confirmDialog()
        // Clearing empties devices and logs and puts the rooms back to six, which drops the added
        // 书房. Copying afterwards copies the empty-archive text.
        assertEquals(0, DeviceRepository.getAll().size + CareLogRepository.count())
        assertEquals(6, TagRepository.getRooms().size)
        root.click("复制")
        assertEquals("已复制到剪贴板", toast())
        assertEquals("家电档案为空：还没有设备和养护记录。", clip(main))
    }

    @Test
    fun statCapsulesAndSpaceRows() {
        // A 1-month warranty bought 1 month minus days ago ends roughly days from today. So the
        // one 365 days ahead is in warranty, the ones 10 and 60 ahead are expiring, and the one 60
        // days back has lapsed. Only the 10-day one falls within four weeks.
        listOf(365 to "客厅", 10 to "客厅", 60 to "厨房", -60 to "厨房").forEach { (days, room) ->
            DeviceRepository.add(Device(purchaseDate = dateFromToday(-1, days), warrantyMonths = 1, room = room))
        }
        repeat(3) { CareLogRepository.add(CareLog(date = dateFromToday())) }
        // Index 2 of the default rooms is 主卧, which the space rows below still list with 0
        // devices.
        TagRepository.removeRoom(2)
        val main = settings()
        val caps = main.findViewById<ViewGroup>(R.id.stat_capsules_container)
        assertEquals(listOf("1", "在保", "2", "即将过保", "1", "已过保", "3", "养护", "1", "4周内"), texts(caps))
        // Children 6 and 8 are the care and four-week capsules, and a long press on each shows its
        // detail as a toast.
        caps.getChildAt(6).performLongClick()
        assertEquals("共 3 条养护记录", toast())
        caps.getChildAt(8).performLongClick()
        assertEquals("1 台设备 4 周内过保", toast())
        val root = main.window.decorView
        // Long-pressing a removed room's row adds the room back.
        root.withText("主卧 · 0 台设备").performLongClick()
        assertEquals("已添加房间：主卧", toast())
        assertTrue("主卧" in TagRepository.getRooms())
        // A room row opens the devices tab filtered to that room.
        root.click("厨房 · 2 台设备")
        assertEquals("2 / 4", main.findViewById<TextView>(R.id.tv_device_count).text.toString())
    }

    @Test
    fun quickEntriesAndAbout() {
        val main = settings()
        val scroll = main.findViewById<View>(R.id.scroll_settings)
        main.findViewById<View>(R.id.entry_categories).performClick()
        // The scroll must land exactly on the anchor's top once tasks posted up to a second later
        // have run and the window has been drawn once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        assertEquals(main.findViewById<View>(R.id.section_categories_anchor).top, scroll.scrollY)
        main.findViewById<View>(R.id.entry_export).performClick()
        idle()
        assertEquals(clip(main), main.findViewById<TextView>(R.id.tv_export_preview).text.toString())
        main.findViewById<View>(R.id.entry_about).performClick()
        val about = Robolectric.buildActivity(AboutAppActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(texts(about.window.decorView).containsAll(listOf("家电保修笔记", "版本 1.0.0")))
        // Each legal link starts WebViewActivity with the configured URL and shows the link's
        // title.
        for ((title, url) in listOf("隐私政策" to AppConfig.PRIVACY_POLICY_URL, "用户协议" to AppConfig.USER_AGREEMENT_URL)) {
            about.window.decorView.click(title)
            val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
            assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            assertTrue(title in texts(web.window.decorView))
        }
    }
}
