package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket
import com.garmeza.warrantynote.ui.tools.FilterTimerFragment

class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView
    private var pendingDevicesRoomFilter: String? = null
    private var currentTabId: Int = R.id.tab_overview

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        private const val TAG_OVERVIEW = "tag_overview"
        private const val TAG_DEVICES = "tag_devices"
        private const val TAG_REMINDERS = "tag_reminders"
        private const val TAG_REPAIRS = "tag_repairs"
        private const val TAG_SETTINGS = "tag_settings"
        private const val TAG_FILTER_TIMER = "tag_filter_timer"
        private const val TAG_EXPIRING = "tag_expiring_soon"

        /**
         * Only the bottom-nav tabs are listed, so switchTab never hides the filter-timer or
         * expiring-soon detail pages; it pops them off the back stack instead.
         */
        private val ALL_TAGS = listOf(TAG_OVERVIEW, TAG_DEVICES, TAG_REMINDERS, TAG_REPAIRS, TAG_SETTINGS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With edge-to-edge layout the content draws under the system bars, so the bottom inset
        // must be applied by hand below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)

        // Apply system bar bottom inset to the bottom nav
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { view, insets ->
            val navBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            view.updatePadding(bottom = navBarInset)
            // Returning the insets unconsumed lets other views still receive them.
            insets
        }

        bottomNav.setOnItemSelectedListener { item ->
            switchTab(item.itemId)
            true
        }

        // Show Overview on first launch; restore the tab id otherwise
        if (savedInstanceState == null) {
            switchTab(R.id.tab_overview)
            // Setting the selected item also fires the item listener, which calls switchTab again.
            bottomNav.selectedItemId = R.id.tab_overview
        } else {
            // FragmentManager restores the tab fragments and their hidden state itself, so only
            // the current tab id needs restoring here.
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_overview)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        // Ids without a tag are ignored. tagFor and createFragment must cover the same ids, or
        // createFragment throws for an id that has a tag.
        val targetTag = tagFor(tabId) ?: return
        // An open detail page is closed first, so it neither covers the target tab nor brings the
        // old tab back on back press.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val targetFragment = supportFragmentManager.findFragmentByTag(targetTag)
        // Returns early only when the target is already shown and is the current tab. Otherwise
        // the other tabs are hidden again and the target is re-shown.
        if (targetFragment != null && targetFragment.isVisible && currentTabId == tabId) return

        val tx = supportFragmentManager.beginTransaction()
        // Hide all other tabs
        ALL_TAGS.forEach { tag ->
            val frag = supportFragmentManager.findFragmentByTag(tag)
            if (frag != null && frag != targetFragment) tx.hide(frag)
        }
        // Show / add target
        if (targetFragment == null) {
            tx.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            tx.show(targetFragment)
        }
        tx.commitNow()
        // Saved in onSaveInstanceState and used by the detail-page navigators to find which
        // fragment to hide.
        currentTabId = tabId
    }

    private fun createFragment(tabId: Int): Fragment = when (tabId) {
        R.id.tab_overview -> OverviewFragment()
        R.id.tab_devices -> DeviceRegistryFragment()
        R.id.tab_reminders -> RemindersFragment()
        R.id.tab_repairs -> RepairsFragment()
        R.id.tab_settings -> SettingsFragment()
        else -> throw IllegalStateException("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = when (tabId) {
        R.id.tab_overview -> TAG_OVERVIEW
        R.id.tab_devices -> TAG_DEVICES
        R.id.tab_reminders -> TAG_REMINDERS
        R.id.tab_repairs -> TAG_REPAIRS
        R.id.tab_settings -> TAG_SETTINGS
        else -> null
    }

    /**
     * Navigate to the Devices tab and open the edit form for [deviceId].
     */
    fun navigateToDevicesAndEdit(deviceId: String) {
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
        // Post so the tab's view is laid out before calling openEditForm
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_DEVICES) as? DeviceRegistryFragment
            fragment?.openEditForm(deviceId)
        }
    }

    /**
     * Open FilterTimerFragment as a detail page, hiding the current tab fragment.
     * Pressing back returns to the current tab.
     */
    fun navigateToFilterTimer() {
        // Does nothing if the current tab has no fragment yet, since there would be nothing to
        // hide and restore on back.
        val currentTag = tagFor(currentTabId) ?: return
        val current = supportFragmentManager.findFragmentByTag(currentTag) ?: return
        val alreadyOpen = supportFragmentManager.findFragmentByTag(TAG_FILTER_TIMER)
        // Prevents stacking a second copy of the detail page.
        if (alreadyOpen != null) return
        supportFragmentManager.beginTransaction()
            .hide(current)
            .add(
                R.id.fragment_container,
                FilterTimerFragment(),
                TAG_FILTER_TIMER
            )
            .addToBackStack(TAG_FILTER_TIMER)
            .commit()
    }

    /**
     * Switch to the Repairs tab and open the create-repair form.
     */
    fun navigateToRepairsAndAdd() {
        switchTab(R.id.tab_repairs)
        bottomNav.selectedItemId = R.id.tab_repairs
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_REPAIRS) as? RepairsFragment
            fragment?.openCreateForm()
        }
    }

    /**
     * Switch to the Devices tab without opening a detail form.
     */
    fun navigateToDevicesTab() {
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
    }

    /**
     * Switch to the Devices tab and apply a category filter.
     */
    fun navigateToDevicesWithCategory(category: String) {
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_DEVICES) as? DeviceRegistryFragment
            fragment?.applyCategoryFilter(category)
        }
    }

    /**
     * Stores a pending room filter and switches to the Devices tab.
     * The filter can be read once via [consumePendingDevicesRoomFilter].
     */
    fun navigateToDevicesWithRoom(room: String) {
        // Save the filter for DeviceRegistryFragment to consume
        pendingDevicesRoomFilter = room
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
        // Ask the devices fragment to apply the pending filter
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_DEVICES) as? DeviceRegistryFragment
            fragment?.applyPendingRoomFilter()
        }
    }

    /**
     * Returns the pending room filter and clears it so it is only applied once.
     */
    fun consumePendingDevicesRoomFilter(): String? {
        val filter = pendingDevicesRoomFilter
        // Cleared on read, so later calls return null until navigateToDevicesWithRoom runs again.
        pendingDevicesRoomFilter = null
        return filter
    }

    fun navigateToCabinetWithWarrantyFilter(bucket: WarrantyRiskBucket) {
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
        // Deferred like the other Devices navigators, so the tab's view is laid out first.
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_DEVICES) as? DeviceRegistryFragment
            fragment?.applyWarrantyFilter(bucket)
        }
    }

    /**
     * Open ExpiringSoonFragment as a detail page.
     */
    fun navigateToExpiringSoon() {
        val currentTag = tagFor(currentTabId) ?: return
        val current = supportFragmentManager.findFragmentByTag(currentTag) ?: return
        val alreadyOpen = supportFragmentManager.findFragmentByTag(TAG_EXPIRING)
        // Prevents stacking a second copy of the detail page.
        if (alreadyOpen != null) return
        supportFragmentManager.beginTransaction()
            .hide(current)
            .add(
                R.id.fragment_container,
                ExpiringSoonFragment(),
                TAG_EXPIRING
            )
            .addToBackStack(TAG_EXPIRING)
            .commit()
    }
}
