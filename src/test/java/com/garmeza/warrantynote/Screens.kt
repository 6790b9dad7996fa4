package com.garmeza.warrantynote

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
