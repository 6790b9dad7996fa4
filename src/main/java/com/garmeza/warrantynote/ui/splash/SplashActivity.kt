/*
 * Splash screen that gates entry to the main screen on stored privacy consent and completed
 * onboarding. On create, stored consent leads either to onboarding or to a countdown. Without
 * consent, the skip button is hidden and the consent dialog is shown. Agreeing persists consent
 * and follows the same branch, while disagreeing finishes every activity in the task. The
 * countdown's end and a skip tap both call tryNavigateToMain, whose flags let MainActivity start
 * at most once and only after consent.
 */
package com.garmeza.warrantynote.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.config.AppConfig
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.onboarding.OnboardingActivity
import com.garmeza.warrantynote.ui.privacy.PrivacyGuideDialog
import com.garmeza.warrantynote.util.OnboardingPrefs
import com.garmeza.warrantynote.util.PrivacyPrefs

class SplashActivity : AppCompatActivity() {

    private lateinit var tvSkip: TextView
    /**
     * Prevents a second launch when a skip tap and the countdown finish both reach navigation.
     */
    private var hasNavigated = false
    // 是否已同意隐私协议；只有同意后才能进入主界面
    private var hasAgreed = false

    // 3秒自动跳转计时器
    private val countDownTimer = object : CountDownTimer(AppConfig.SPLASH_COUNTDOWN_SECONDS * 1_000L, 1_000) {
        override fun onTick(millisUntilFinished: Long) {
            // Adding one makes the label count down from the full duration, e.g. 2999 ms remaining
            // shows 3 rather than 2.
            val seconds = (millisUntilFinished / 1_000 + 1).toInt()
            tvSkip.text = getString(R.string.splash_skip_with_seconds, seconds)
        }

        override fun onFinish() {
            tvSkip.text = getString(R.string.splash_skip)
            tryNavigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        tvSkip = findViewById(R.id.tv_skip)
        // 跳过按钮：点击后停止倒计时立即跳转
        tvSkip.setOnClickListener {
            // Cancelling first keeps onFinish from navigating again later.
            countDownTimer.cancel()
            tryNavigateToMain()
        }

        if (PrivacyPrefs.isAgreed()) {
            // 已同意：进入引导页或开始倒计时
            hasAgreed = true
            if (!OnboardingPrefs.isCompleted()) {
                // This path never starts the countdown; onboarding replaces the splash directly.
                goOnboarding()
            } else {
                tvSkip.visibility = View.VISIBLE
                countDownTimer.start()
            }
        } else {
            // 未同意：暂时隐藏跳过按钮，弹出隐私协议弹窗
            tvSkip.visibility = View.GONE
            showPrivacyDialog()
        }
    }

    private fun showPrivacyDialog() {
        PrivacyGuideDialog.show(
            activity = this,
            onAgreed = {
                // 持久化同意状态
                PrivacyPrefs.markAgreed()
                hasAgreed = true
                // 弹窗消失后走原流程
                if (!OnboardingPrefs.isCompleted()) {
                    goOnboarding()
                } else {
                    tvSkip.visibility = View.VISIBLE
                    countDownTimer.start()
                }
            },
            onDisagreed = {
                // 不同意：关闭任务栈内的 Activity 并退出
                finishAffinity()
            }
        )
    }

    private fun goOnboarding() {
        startActivity(Intent(this, OnboardingActivity::class.java))
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
    }

    /**
     * 统一的主界面跳转入口。
     * 未同意隐私条款时禁止进入主界面，避免绕过弹窗流程。
     */
    private fun tryNavigateToMain() {
        if (hasNavigated) return
        // This check still applies even though the skip button is hidden before consent.
        if (!hasAgreed) return
        hasNavigated = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Cancelling stops pending ticks from updating tvSkip or navigating after the activity is
        // destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
