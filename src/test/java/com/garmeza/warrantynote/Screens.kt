package com.garmeza.warrantynote

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.util.OnboardingPrefs
import com.garmeza.warrantynote.util.PrivacyPrefs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The launcher activity as the manifest names it, started as a user's tap on the icon would. */
fun launchLauncher(): Activity {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.name) as Class<Activity>
    val activity = Robolectric.buildActivity(type, intent.setClassName(context, info.name)).setup().get()
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The texts a user sees in [root], in layout order. */
fun texts(root: View): List<String> {
    if (!root.isShown) return emptyList()
    val own = if (root is TextView && root.text.isNotBlank()) listOf(root.text.toString()) else emptyList()
    return own + if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else emptyList()
}

/** A later launch: consent and onboarding stored; skip on the splash opens MainActivity. */
fun launchMain(): MainActivity {
    PrivacyPrefs.markAgreed()
    OnboardingPrefs.markCompleted()
    val splash = launchLauncher()
    splash.findViewById<View>(R.id.tv_skip).performClick()
    val intent = shadowOf(splash).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

/** The shown view whose text is [text]. */
fun View.withText(text: String): View = findShown(this) { it is TextView && it.text.toString() == text }
    ?: throw AssertionError("no \"$text\" in ${texts(this)}")

fun View.click(text: String) {
    withText(text).performClick()
    idle()
}

private fun findShown(root: View, test: (View) -> Boolean): View? {
    if (!root.isShown) return null
    if (test(root)) return root
    if (root !is ViewGroup) return null
    return (0 until root.childCount).firstNotNullOfOrNull { findShown(root.getChildAt(it), test) }
}

/** The root view of the dialog shown last. */
fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Presses the positive button of the dialog shown last (platform or AppCompat). */
fun confirmDialog() {
    val dialog = ShadowDialog.getLatestDialog()
    ((dialog as? androidx.appcompat.app.AlertDialog)?.getButton(BUTTON_POSITIVE)
        ?: (dialog as android.app.AlertDialog).getButton(BUTTON_POSITIVE)).performClick()
    idle()
}

/** The date [months] and [days] away from today, as the app stores dates. */
fun dateFromToday(months: Int = 0, days: Int = 0): String = Calendar.getInstance().run {
    add(Calendar.MONTH, months)
    add(Calendar.DAY_OF_MONTH, days)
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(time)
}
