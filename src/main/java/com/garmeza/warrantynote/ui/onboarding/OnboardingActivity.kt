/*
 * First-run screen. Tapping start records completion in OnboardingPrefs, opens MainActivity and
 * closes this screen.
 */
package com.garmeza.warrantynote.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.util.OnboardingPrefs

/** 首次启动引导页：点击开始后记录完成状态并进入主界面。 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        findViewById<View>(R.id.btn_start).setOnClickListener {
            // Saved before leaving, so isCompleted returns true from then on.
            OnboardingPrefs.markCompleted()
            startActivity(Intent(this, MainActivity::class.java))
            // finish removes this screen, so Back from the main screen does not return to it.
            finish()
        }
    }
}
