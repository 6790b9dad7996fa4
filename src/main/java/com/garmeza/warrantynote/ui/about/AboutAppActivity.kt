/*
 * Shows the app name and version on the about screen. Two rows open the privacy policy and the
 * user agreement in WebViewActivity, each with its URL from AppConfig and a localized title. The
 * version name comes from the package manager, and "1.0" is shown when it cannot be read. Other
 * screens get an Intent for this screen from intent().
 */
package com.garmeza.warrantynote.ui.about

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.config.AppConfig
import com.garmeza.warrantynote.ui.webview.WebViewActivity

/** 关于：应用名、版本号，以及隐私政策 / 用户协议入口 */
class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        // Back only finishes this screen; nothing is returned to the caller.
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_about_app_name).setText(R.string.app_name)
        // The version name is inserted into the space_about_version_fmt format string.
        findViewById<TextView>(R.id.tv_about_version).text =
            getString(R.string.space_about_version_fmt, appVersionName())

        findViewById<View>(R.id.row_privacy_policy).setOnClickListener {
            WebViewActivity.start(this, AppConfig.PRIVACY_POLICY_URL, getString(R.string.privacy_policy_title))
        }
        findViewById<View>(R.id.row_user_agreement).setOnClickListener {
            WebViewActivity.start(this, AppConfig.USER_AGREEMENT_URL, getString(R.string.user_agreement_title))
        }
    }

    private fun appVersionName(): String =
        try {
            // Same fallback as SettingsFragment: a null versionName or a missing package shows "1.0".
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0"
        }

    companion object {
        /**
         * Only builds the Intent; the caller must start it.
         */
        fun intent(context: Context): Intent = Intent(context, AboutAppActivity::class.java)
    }
}
