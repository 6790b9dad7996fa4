package com.garmeza.warrantynote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun firstLaunchShowsPrivacyDialog() {
        launchLauncher()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("《隐私政策》", "《用户协议》")))
    }

    @Test
    fun laterLaunchOpensMain() {
        val main = launchMain()
        assertEquals(1, texts(main.window.decorView).count { it == "设备总数" })
    }
}
