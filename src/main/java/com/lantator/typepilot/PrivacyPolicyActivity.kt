/*
 * Fills the screen with a web view that loads one fixed policy page. Script stays off, as is
 * WebView's default, and a rebuilt activity loads the page again from the start.
 */
package com.lantator.typepilot

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // Keeps link navigation inside this screen instead of handing it to a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl("https://keyboard-app.example/privacy")
    }
}
