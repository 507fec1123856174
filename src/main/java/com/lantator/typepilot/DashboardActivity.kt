/*
 * Hosts the main screen, which has three content panes (home, usage, settings) switched by a
 * custom bottom bar, an account card, and settings controls that write straight into the
 * "keyboard_prefs" SharedPreferences. onCreate prepares the encrypted auth store and
 * HandshakeManager before any view reads account data, because refreshUserInfo and
 * updateUpgradeButton both read AuthManager and the plan from HandshakeManager. Every tab change
 * goes through showTab, which toggles pane visibility, starts the usage load for tab 1 and retints
 * the bar through updateNavHighlight. onResume reads the account state again, so sign-ins made on
 * other screens appear on return.
 */
package com.lantator.typepilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.lantator.typepilot.auth.AuthManager

import androidx.security.crypto.EncryptedSharedPreferences


import androidx.security.crypto.MasterKey

/**
 * All lateinit views below are bound in onCreate before any listener or refresh call touches them;
 * reading one earlier throws UninitializedPropertyAccessException.
 */
class DashboardActivity : AppCompatActivity() {

    // Navigation Bar Views
    private lateinit var bottomNav: LinearLayout
    private lateinit var navHome: LinearLayout
    private lateinit var navUsage: LinearLayout
    private lateinit var navSettings: LinearLayout

    // Content Layout Views
    private lateinit var layoutHome: View
    /**
     * showTab keeps at most one of these three panes VISIBLE, mapping index 0, 1 and 2 to home,
     * usage and settings.
     */
    private lateinit var layoutUsage: View
    private lateinit var layoutSettings: View

    // Account Widgets
    private lateinit var tvUserName: TextView
    private lateinit var tvUserEmail: TextView
    /**
     * Shows the upper-cased plan from HandshakeManager when signed in, or a guest string
     * otherwise.
     */
    private lateinit var tvPlanType: TextView
    private lateinit var btnLogout: Button
    private lateinit var btnLogin: Button
    
    // Dashboard Feature Cards
    private lateinit var cardDictionary: View
    private lateinit var cardThemes: View
    /**
     * Its label, visibility and click target are set only by updateUpgradeButton, from sign-in
     * state and plan.
     */
    private lateinit var btnUpgradeOrLogin: Button

    // Usage Stat Widgets
    private lateinit var layoutUsageStats: LinearLayout
    /**
     * Shown in place of layoutUsageStats while showUsageCounts runs; showTab swaps the two back
     * once it returns.
     */
    private lateinit var layoutUsageLoading: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // 1. Initialize our Auth storage
        val ctx = applicationContext
        // The flag stops the encrypted prefs from being built again when the activity is recreated
        // while the AuthManager object still holds them.
        if (!AuthManager.isInitialized) {
            val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            // Keys use AES256-SIV, which is deterministic, so the same key name always maps to the
            // same stored entry; values use AES256-GCM.
            AuthManager.encryptedPrefs = EncryptedSharedPreferences.create(ctx, "auth_prefs_encrypted", masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            // Set only after create returns, so if building the key or prefs throws, the flag
            // stays false and the next onCreate tries again.
            AuthManager.isInitialized = true
        }

        // 2. Initialize Keyboard Preferences & Handshake
        HandshakeManager.initialize(applicationContext)

        // 3. Bind Bottom Navigation Layouts
        bottomNav = findViewById(R.id.bottom_navigation)
        navHome = findViewById(R.id.nav_home)
        navUsage = findViewById(R.id.nav_usage)
        navSettings = findViewById(R.id.nav_settings)

        // 4. Bind Content Layouts
        layoutHome = findViewById(R.id.layout_home)
        layoutUsage = findViewById(R.id.layout_usage)
        layoutSettings = findViewById(R.id.layout_settings)

        // 5. Bind Home Elements
        tvUserName = findViewById(R.id.tvUserName)
        tvUserEmail = findViewById(R.id.tvUserEmail)
        tvPlanType = findViewById(R.id.tv_plan_type)
        btnLogout = findViewById(R.id.btn_logout)
        btnLogin = findViewById(R.id.btn_login)
        cardDictionary = findViewById(R.id.card_dictionary)
        cardThemes = findViewById(R.id.card_themes)
        
        // 6. Bind Usage Widgets (Progress Bars)
        layoutUsageStats = findViewById(R.id.layout_usage_stats)
        layoutUsageLoading = findViewById(R.id.layout_usage_loading)
        val tvQuickUsage = findViewById<TextView>(R.id.tv_quick_usage)
        val tvAdvancedUsage = findViewById<TextView>(R.id.tv_advanced_usage)
        val tvImageUsage = findViewById<TextView>(R.id.tv_image_usage)
        val progressQuick = findViewById<ProgressBar>(R.id.progress_quick)
        val progressAdvanced = findViewById<ProgressBar>(R.id.progress_advanced)
        val progressImage = findViewById<ProgressBar>(R.id.progress_image)
        btnUpgradeOrLogin = findViewById(R.id.btn_upgrade_or_login)
        // 8. Setup Actions
        btnLogout.setOnClickListener {
            AuthManager.logout()
            refreshUserInfo()
        }
        btnLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        cardDictionary.setOnClickListener {
            startActivity(Intent(this, DictionaryActivity::class.java))
        }
        cardThemes.setOnClickListener {
            startActivity(Intent(this, ThemesActivity::class.java))
        }

        // 9. Setup Bottom Navigation Click Listeners
        navHome.setOnClickListener { showTab(0) }
        navUsage.setOnClickListener { showTab(1) }
        navSettings.setOnClickListener { showTab(2) }

        // 10. Apply bottom system bar padding so the navigation bar is not overlapped
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(bottom = insets.bottom)
            windowInsets
        }

        // 11. Load user profile
        refreshUserInfo()
        // 12. Register Settings SharedPreferences listeners
        val prefs = getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        
        // Translate language settings
        val languages = arrayOf(
            "English", "Hindi", "German", "Spanish", "French", "Portuguese", "Italian", 
            "Russian", "Japanese", "Korean", "Chinese", "Arabic", "Bengali", "Tamil", 
            "Telugu", "Marathi", "Gujarati", "Kannada", "Malayalam", "Punjabi", "Urdu"
        )
        // Falls back to "English" both when the key is missing and when getString yields null.
        val btnSelectLanguage = findViewById<Button>(R.id.btnSelectLanguage)
        val savedLanguage = prefs.getString("default_translate_language", "English")
        btnSelectLanguage.text = savedLanguage ?: "English"
        
        btnSelectLanguage.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select Default Translate Language")
            // which is the tapped row's index into languages, so the saved value is the string at
            // that position; apply writes to disk in the background.
            builder.setItems(languages) { _, which ->
                val selectedValue = languages[which]
                btnSelectLanguage.text = selectedValue
                prefs.edit().putString("default_translate_language", selectedValue).apply()
            }
            builder.show()
        }
        
        // The stored "enabled_languages" set is copied into a HashSet, so the extra is a
        // Serializable copy apart from the prefs' own set; an empty set is sent when nothing is
        // stored.
        findViewById<Button>(R.id.btn_add_custom_language).setOnClickListener {
            val intent = Intent(this, TranslatePickerActivity::class.java).apply {
                putExtra("enabled_languages_set", HashSet(prefs.getStringSet("enabled_languages", emptySet())))
            }
            startActivity(intent)
        }
        
        // Sound toggles
        val switchSound = findViewById<SwitchCompat>(R.id.switch_sound)
        // Sound defaults to on and haptics (below) to off when nothing is stored; each toggle is
        // saved as soon as it changes.
        switchSound.isChecked = prefs.getBoolean("sound_enabled", true)
        switchSound.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("sound_enabled", isChecked).apply()
        }
        
        // Haptic toggles
        val switchHaptics = findViewById<SwitchCompat>(R.id.switch_haptics)
        switchHaptics.isChecked = prefs.getBoolean("haptics_enabled", false)
        switchHaptics.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("haptics_enabled", isChecked).apply()
        }
        
        // Font Weight RadioButtons
        val radioLight = findViewById<RadioButton>(R.id.radio_light)
        val radioRegular = findViewById<RadioButton>(R.id.radio_regular)
        val radioMedium = findViewById<RadioButton>(R.id.radio_medium)
        val radioBold = findViewById<RadioButton>(R.id.radio_bold)
        
        val currentFontWeight = prefs.getString("font_weight", "REGULAR")
        // Runs before the listeners below are attached, so restoring the saved choice writes
        // nothing back; an unrecognised stored value leaves all four buttons unchecked.
        when (currentFontWeight) {
            "LIGHT" -> radioLight.isChecked = true
            "REGULAR" -> radioRegular.isChecked = true
            "MEDIUM" -> radioMedium.isChecked = true
            "BOLD" -> radioBold.isChecked = true
        }
        
        // Each handler saves its weight only on the checked transition and unchecks the other
        // three by hand; those uncheck events reach their listeners with isChecked false and do
        // nothing, so the handlers do not trigger each other in a loop.
        radioLight.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                prefs.edit().putString("font_weight", "LIGHT").apply()
                radioRegular.isChecked = false
                radioMedium.isChecked = false
                radioBold.isChecked = false
            }
        }
        radioRegular.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                prefs.edit().putString("font_weight", "REGULAR").apply()
                radioLight.isChecked = false
                radioMedium.isChecked = false
                radioBold.isChecked = false
            }
        }
        radioMedium.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                prefs.edit().putString("font_weight", "MEDIUM").apply()
                radioLight.isChecked = false
                radioRegular.isChecked = false
                radioBold.isChecked = false
            }
        }
        radioBold.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                prefs.edit().putString("font_weight", "BOLD").apply()
                radioLight.isChecked = false
                radioRegular.isChecked = false
                radioMedium.isChecked = false
            }
        }
        
        // Links & Buttons
        findViewById<Button>(R.id.btn_privacy_policy).setOnClickListener {
            val intent = Intent(this, PrivacyPolicyActivity::class.java)
            startActivity(intent)
        }
        
        // ACTION_SENDTO with a bare mailto: URI limits matches to email apps; when none is
        // installed, startActivity throws ActivityNotFoundException, which is caught and shown as
        // a toast.
        findViewById<Button>(R.id.btn_contact_support).setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, "TypePilot Android Keyboard Support")
            }
            try {
                startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show()
            }
        }

        // Highlight Default Tab
        showTab(0)
        updateNavHighlight(0)
    }

    override fun onResume() {
        super.onResume()
        // Signing in or out happens on other screens (LoginActivity, the callback), so the account
        // shown here and the upgrade button's action are read again on each return.
        refreshUserInfo()
        // The upgrade button is refreshed here only while the usage pane is visible; otherwise
        // showTab(1) refreshes it when that pane opens.
        if (layoutUsage.visibility == View.VISIBLE) updateUpgradeButton(this)
    }

    private fun refreshUserInfo() {
        // isLoggedIn picks the view; even when signed in, the stored name and email may be
        // missing, so the name falls back to the guest string and the email to an empty string.
        if (AuthManager.isLoggedIn()) {
            // Display Name
            AuthManager.checkInitialized()
            val name = AuthManager.encryptedPrefs.getString("user_name", null)
            tvUserName.text = name ?: getString(R.string.user_guest)

            // Fetch email from local secure storage
            AuthManager.checkInitialized()
            val email = AuthManager.encryptedPrefs.getString("user_email", null)
            tvUserEmail.text = email ?: ""

            // Subscription Plan
            val plan = HandshakeManager.getPlanType()
            // For example, a plan of "pro" is shown as "PRO".
            tvPlanType.text = plan.uppercase()

            // Hide Login button, keep Logout visible
            btnLogin.visibility = View.GONE
            btnLogout.visibility = View.VISIBLE
        } else {
            // Guest View Details
            btnLogin.visibility = View.VISIBLE
            btnLogout.visibility = View.GONE

            tvUserName.text = getString(R.string.user_guest)
            tvUserEmail.text = getString(R.string.user_login_sync)
            tvPlanType.text = getString(R.string.user_guest_plan)
        }
    }

    /**
     * An index of 0, 1 or 2 shows one pane; any other value hides all three and highlights no tab.
     */
    private fun showTab(index: Int) {
        // Show selected layout and hide others
        layoutHome.visibility = if (index == 0) View.VISIBLE else View.GONE
        layoutUsage.visibility = if (index == 1) View.VISIBLE else View.GONE
        layoutSettings.visibility = if (index == 2) View.VISIBLE else View.GONE
        // The loading view appears first and is swapped for the stats only after showUsageCounts
        // returns; the coroutine lives in lifecycleScope, so it is cancelled if the activity is
        // destroyed first, and each visit to the tab launches a new one.
        if (index == 1) {
            updateUpgradeButton(this)
            layoutUsageLoading.visibility = View.VISIBLE
            layoutUsageStats.visibility = View.GONE
            lifecycleScope.launch {
                showUsageCounts()
                layoutUsageLoading.visibility = View.GONE
                layoutUsageStats.visibility = View.VISIBLE
            }
        }

        // Highlight active navigation tab
        updateNavHighlight(index)
    }

    /**
     * Looks the three bar items up by ID again; they are the same views held in navHome, navUsage
     * and navSettings. The item whose index matches is tinted white and the rest grey.
     */
    private fun updateNavHighlight(activeIndex: Int) {
        val navHomeLayout = findViewById<LinearLayout>(R.id.nav_home)
        val navUsageLayout = findViewById<LinearLayout>(R.id.nav_usage)
        val navSettingsLayout = findViewById<LinearLayout>(R.id.nav_settings)

        val activeColor = Color.parseColor("#FFFFFF")
        val inactiveColor = Color.parseColor("#666666")

        // Home Nav
        tintNavItem(activeColor, inactiveColor, navHomeLayout, activeIndex == 0)
        // Usage Nav
        tintNavItem(activeColor, inactiveColor, navUsageLayout, activeIndex == 1)
        // Settings Nav
        tintNavItem(activeColor, inactiveColor, navSettingsLayout, activeIndex == 2)
    }

    companion object {
        /**
         * Expects each bar item to have its icon at child 0 and its label at child 1; a missing
         * child or a child of another type is skipped by the safe calls instead of throwing.
         */
        private fun tintNavItem(
            activeColor: Int,
            inactiveColor: Int,
            navLayout: LinearLayout,
            isActive: Boolean
        ) {
            val color = if (isActive) activeColor else inactiveColor
            navLayout.getChildAt(0)?.let { (it as? ImageView)?.setColorFilter(color) }
            navLayout.getChildAt(1)?.let { (it as? TextView)?.setTextColor(color) }
        }

        /**
         * The checks run in order: signed out shows a login prompt, signed in on the "free" plan
         * (matched after lowercasing, so "Free" matches too) opens PlanSelectorDialog, and any
         * other plan hides the button. Sign-in state wins, so a signed-out user always gets the
         * login prompt whatever the plan.
         */
        fun updateUpgradeButton(activity: DashboardActivity) {
            val planType = HandshakeManager.getPlanType().lowercase()
            
            if (!AuthManager.isLoggedIn()) {
                activity.btnUpgradeOrLogin.text = "🔑 Login to Save Progress"
                activity.btnUpgradeOrLogin.visibility = View.VISIBLE
                activity.btnUpgradeOrLogin.setOnClickListener {
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                }
            } else if (planType == "free") {
                activity.btnUpgradeOrLogin.text = "⚡ Upgrade Plan"
                activity.btnUpgradeOrLogin.visibility = View.VISIBLE
                activity.btnUpgradeOrLogin.setOnClickListener {
                    PlanSelectorDialog(activity).show()
                }
            } else {
                activity.btnUpgradeOrLogin.visibility = View.GONE
            }
        }
    }

}
