/*
 * Shows a modal privacy consent dialog over an activity and reports the choice through one of two
 * callbacks. Two text links open the agreement pages in WebViewActivity, and the agree button's
 * enabled state follows the checkbox. Because the dialog is not cancelable, it closes only through
 * the agree or disagree buttons, each of which dismisses it before running its callback.
 * Background and width are applied in the show listener, once the dialog window exists.
 */
package com.garmeza.warrantynote.ui.privacy

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.ui.webview.WebViewActivity

/**
 * 首次启动隐私协议弹窗。
 * 不可关闭（点外部 / 返回键无效），必须主动选择同意或拒绝。
 */
object PrivacyGuideDialog {

    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        // A null parent is passed because the dialog supplies the container for this view.
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_privacy_guide, null)

        // 协议链接
        dialogView.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.vendor.example/agreement/YOUR_APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }
        dialogView.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.vendor.example/agreement/YOUR_APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        // 同意按钮依赖复选框
        val cbAgree = dialogView.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = dialogView.findViewById<Button>(R.id.btn_agree)
        // This listener reacts only to changes, so the button's starting enabled state comes from
        // the layout.
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
        }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(dialogView)
            .setCancelable(false)                    // 禁止点外部 / 返回键关闭
            .create()

        btnAgree.setOnClickListener {
            // Dismissing first means the dialog is already gone when the caller starts another
            // activity or finishes.
            dialog.dismiss()
            onAgreed()
        }
        dialogView.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.setOnShowListener {
            // Without a window, styling is skipped and the dialog keeps its default look.
            val window = dialog.window ?: return@setOnShowListener
            // 圆角背景 drawable
            window.setBackgroundDrawableResource(R.drawable.bg_dialog_privacy)
            // 左右留出 5% 边距，实际占屏幕宽度 90%
            val params = window.attributes
            // For example, a 1080-pixel-wide screen gives a 972-pixel dialog.
            params.width = (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = Gravity.CENTER
            window.attributes = params
        }

        dialog.show()
    }
}
