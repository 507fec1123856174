/*
 * Usage screen that fetches the account plan through HandshakeManager and shows it. onCreate first
 * sets up AuthManager's encrypted preferences if they are not set up yet, and initializes
 * HandshakeManager. It then shows a loading view and launches the fetch. On success, the plan type
 * and status fill the card and the stats section appears; on failure, only the loading view goes
 * away. The upgrade button is handed to UsageClickListener.
 */
package com.lantator.typepilot

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lantator.typepilot.auth.AuthManager
import app.keyboard2.UsageClickListener
import kotlinx.coroutines.launch

class UsageActivity : AppCompatActivity() {

    lateinit var layoutUsageStats: LinearLayout
    lateinit var btnUpgrade: Button
    lateinit var layoutLoading: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { view: android.view.View -> finish() }
        // Card elements
        val tvPlanType    = findViewById<TextView>(R.id.tv_plan_type)
        val tvPlanStatus  = findViewById<TextView>(R.id.tv_plan_status)
        layoutUsageStats = findViewById(R.id.layout_usage_stats)
        val progressQuick      = findViewById<ProgressBar>(R.id.progress_quick)
        val progressAdvanced   = findViewById<ProgressBar>(R.id.progress_advanced)
        val progressImage      = findViewById<ProgressBar>(R.id.progress_image)
        val tvQuickUsage       = findViewById<TextView>(R.id.tv_quick_usage)
        val tvAdvancedUsage    = findViewById<TextView>(R.id.tv_advanced_usage)
        val tvImageUsage       = findViewById<TextView>(R.id.tv_image_usage)
        btnUpgrade = findViewById(R.id.btn_upgrade)
        layoutLoading = findViewById(R.id.layout_loading)

        // Ensure AuthManager is initialized
        val appContext = applicationContext
        // This uses the same file name and schemes as the application setup, so both paths open
        // the same encrypted store; the flag keeps it from being created twice.
        if (!AuthManager.isInitialized) {
            val masterKey = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

            AuthManager.encryptedPrefs = EncryptedSharedPreferences.create(
                appContext,
                "auth_prefs_encrypted",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            AuthManager.isInitialized = true
        }

        // Ensure HandshakeManager is initialized
        HandshakeManager.initialize(applicationContext)

        // Show loading while we first check
        layoutLoading.setVisibility(View.VISIBLE);
        // The stats section stays hidden until a successful result arrives.
        layoutUsageStats.setVisibility(View.GONE);

        // Fetch fresh data
        lifecycleScope.launch {
            // lifecycleScope runs on the main dispatcher and cancels the fetch if the activity is
            // destroyed before the result returns.
            val result = HandshakeManager.fetchUsage()
            // showUsageCounts is called only on success, before the card itself is updated.
            if (result.isSuccess) showUsageCounts()
            runOnUiThread {
                layoutLoading.setVisibility(View.GONE)
                result.onSuccess {
                    // The plan type is shown upper-cased, so pro becomes PRO.
                    tvPlanType.text = it.plan.type.uppercase()
                    tvPlanStatus.text = it.plan.status
                    layoutUsageStats.setVisibility(View.VISIBLE)
                }.onFailure {
                    // On failure the stats stay hidden, and no error text is shown on this screen.
                    layoutUsageStats.setVisibility(View.GONE)
                }
            }
        }

        // Upgrade button
        UsageClickListener(this, 1).let { btnUpgrade.setOnClickListener(it) }
    }
}
