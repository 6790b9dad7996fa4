/*
 * Shows a web page in a WebView under a title bar with a back button. Callers use start, which
 * puts the URL and title into intent extras that onCreate reads back. JavaScript is enabled. A
 * plain WebViewClient keeps link navigation inside this view.
 */
package com.garmeza.warrantynote.ui.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garmeza.warrantynote.R

/** 通用网页页：标题 + 返回 + WebView。 */
class WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Without a title extra, null is set and the title stays empty.
        findViewById<TextView>(R.id.tv_web_title).text = intent.getStringExtra(EXTRA_TITLE)
        findViewById<View>(R.id.btn_web_back).setOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // 页内链接在当前 WebView 中打开，不跳到外部浏览器
        webView.webViewClient = WebViewClient()
        // Without a URL extra, nothing is loaded and the page stays blank.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        /**
         * The keys are private, so start is the only way to fill these extras.
         */
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        fun start(activity: Activity, url: String, title: String) {
            activity.startActivity(
                Intent(activity, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
