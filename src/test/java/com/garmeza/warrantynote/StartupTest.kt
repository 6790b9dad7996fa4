/*
 * Drives the app's startup paths under Robolectric: a first launch shows a consent dialog,
 * agreeing stores consent and leads to onboarding and then main, and a launch with stored flags
 * counts down on the splash before opening main. Each test first sets the stored flags (both
 * through stored, or just one), then launches. It then steps the main looper's clock with pass and
 * checks which activity was started with next.
 */
package com.garmeza.warrantynote

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.TextView
import com.garmeza.warrantynote.net.http.NetworkManager
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.onboarding.OnboardingActivity
import com.garmeza.warrantynote.ui.splash.SplashActivity
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import com.garmeza.warrantynote.util.OnboardingPrefs
import com.garmeza.warrantynote.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * Moves the main looper's virtual clock forward and runs every task that falls due, so pass(3)
     * plays out a three-second countdown without real waiting.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun skip(splash: Activity) = splash.findViewById<TextView>(R.id.tv_skip)

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a later call returns
     * only a newer start or null; the tests rely on this to prove main opens only once.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        // Building from the captured intent keeps its extras, so the new activity starts exactly
        // as the app launched it.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    private fun agree() {
        dialogView().click("我已阅读并同意上述协议")
        dialogView().click("同意")
    }

    /**
     * Writes both flags and then runs the application's onCreate again, so its startup work sees
     * them already set, as on a later launch.
     */
    private fun stored() {
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        (RuntimeEnvironment.getApplication() as App).onCreate()
    }

    @Test
    fun firstLaunchDialogIsModalAndAgreeFollowsCheckbox() {
        launchLauncher()
        val dialog = ShadowDialog.getLatestDialog()
        // A back press and an ACTION_UP at negative coordinates, outside the dialog, must both
        // leave the dialog showing.
        dialog.onBackPressed()
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -100f, -100f, 0))
        idle()
        assertTrue(dialog.isShowing)
        val agree = dialogView().withText("同意")
        // The agree button follows the checkbox: it is enabled after one click on the checkbox
        // label and disabled again after a second.
        assertFalse(agree.isEnabled)
        dialogView().click("我已阅读并同意上述协议")
        assertTrue(agree.isEnabled)
        dialogView().click("我已阅读并同意上述协议")
        assertFalse(agree.isEnabled)
    }

    @Test
    fun agreementLinksOpenWebPages() {
        val splash = launchLauncher()
        val base = "https://api.vendor.example/agreement/YOUR_APP_ID/"
        // Each link opens a web page titled with the link text minus its brackets and loads the
        // base plus the suffix, e.g. base + "privacy"; its back button finishes the page and the
        // dialog stays up.
        for ((link, url) in listOf("《隐私政策》" to "privacy", "《用户协议》" to "user")) {
            dialogView().click(link)
            val page = next(splash, WebViewActivity::class.java)
            page.window.decorView.withText(link.trim('《', '》'))
            assertEquals(base + url, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            page.window.decorView.click("返回")
            assertTrue(page.isFinishing)
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun disagreeClosesAppStoringNothing() {
        val splash = launchLauncher()
        dialogView().click("不同意并退出")
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        // Neither flag may be written when the user declines.
        assertFalse(PrivacyPrefs.isAgreed() || OnboardingPrefs.isCompleted())
    }

    @Test
    fun agreeStoresConsentThenOnboardingOpensMain() {
        val splash = launchLauncher()
        agree()
        assertTrue(PrivacyPrefs.isAgreed())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(splash.isFinishing)
        val onboarding = next(splash, OnboardingActivity::class.java)
        onboarding.window.decorView.click("开始使用")
        assertTrue(OnboardingPrefs.isCompleted())
        next(onboarding, MainActivity::class.java)
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun laterLaunchCountsDownToMainOnce() {
        stored()
        val splash = launchLauncher()
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(NetworkManager.debug)
        // Each label is read before a one-second step, so the list holds the countdown at 3, 2 and
        // 1.
        val labels = (1..3).map { skip(splash).text.toString().also { pass(1) } }
        assertEquals(listOf("跳过 3", "跳过 2", "跳过 1"), labels)
        next(splash, MainActivity::class.java).window.decorView.withText("设备总数")
        assertTrue(splash.isFinishing)
        // A click on skip after the countdown has already opened main must start nothing more.
        skip(splash).performClick()
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun skipOpensMainOnce() {
        stored()
        val splash = launchLauncher()
        // Skipping and then letting three seconds pass checks that the countdown does not open
        // main a second time.
        skip(splash).performClick()
        pass(3)
        next(splash, MainActivity::class.java)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun storedConsentWithoutOnboardingOpensOnboarding() {
        PrivacyPrefs.markAgreed()
        val splash = launchLauncher()
        assertNull(ShadowDialog.getLatestDialog())
        next(splash, OnboardingActivity::class.java)
    }

    @Test
    fun splashClosedDuringCountdownStartsNothing() {
        stored()
        // The splash is destroyed before its countdown ends, so no activity may start afterwards.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().destroy().get()
        pass(3)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun agreeWithOnboardingDoneCountsDownToMain() {
        OnboardingPrefs.markCompleted()
        val splash = launchLauncher()
        agree()
        // With onboarding already completed, agreeing starts the splash countdown instead of
        // opening onboarding.
        splash.window.decorView.withText("跳过 3")
        pass(3)
        next(splash, MainActivity::class.java)
    }
}
