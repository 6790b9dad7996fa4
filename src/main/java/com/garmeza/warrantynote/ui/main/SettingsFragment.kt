/*
 * Builds a settings tab on top of three repositories (tags, devices and care logs) and a
 * preferences object. The tab shows a nickname header, warranty stat capsules, three fixed room
 * rows, removable room and category chips, and export, copy and clear actions. onViewCreated has
 * to bind the lateinit views first, then attach listeners, then render. It then registers one
 * shared refresh lambda with the repositories so later data changes re-render the tab, and
 * onDestroyView unregisters that lambda. selectedMoodRoom is the only state kept between renders,
 * and it decides which room row is highlighted.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.about.AboutAppActivity
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.PersonalizePrefs
import com.garmeza.warrantynote.util.TabDecorBinding
import com.garmeza.warrantynote.util.TextExporter

/** Tab 设置：分区卡（房间 / 品类 / 数据 / 关于） */
class SettingsFragment : Fragment() {

    private lateinit var tvNickname: TextView
    private lateinit var tvHouse: TextView
    private lateinit var tvDaysOnline: TextView
    private lateinit var moodRowLiving: TextView
    private lateinit var moodRowKitchen: TextView
    private lateinit var moodRowBed: TextView
    private var selectedMoodRoom: String = "客厅"
    private lateinit var flexRooms: FlexboxLayout
    private lateinit var flexCategories: FlexboxLayout
    private lateinit var etRoomInput: EditText
    private lateinit var etCategoryInput: EditText
    private lateinit var btnRoomAdd: TextView
    private lateinit var btnCategoryAdd: TextView
    private lateinit var btnExport: TextView
    private lateinit var btnCopy: TextView
    private lateinit var btnClear: TextView
    private lateinit var tvExportPreview: TextView
    private lateinit var scrollSettings: NestedScrollView

    /**
     * Holding the refresh callback in a field gives observe and unobserve the same lambda
     * instance, so removal matches registration. The flexRooms check skips rendering when the
     * callback fires before bindViews has set the lateinit views.
     */
    private val dataRefreshObserver: () -> Unit = {
        if (::flexRooms.isInitialized) {
            renderRoomChips()
            renderCategoryChips()
            renderStats()
            renderSpaceMood()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this, view,
            R.drawable.bg_tab_settings,
            R.id.tab_promo_settings,
            R.drawable.img_tab_promo_settings,
            R.string.tab_promo_settings_title,
            R.string.tab_promo_settings_subtitle,
        )
        // Tab decoration runs before super.onViewCreated, and the rest of the view setup runs
        // after it.
        super.onViewCreated(view, savedInstanceState)

        // bindViews must run before the setup and render calls below, because those calls read the
        // lateinit views it assigns.
        bindViews(view)
        bindAbout(view)
        setupAddButtons()
        setupDataButtons()
        setupQuickEntryGrid(view)
        setupStatCapsules()

        renderNickname()
        renderRoomChips()
        renderCategoryChips()
        renderStats()
        // setupSpaceMood runs last because it assigns the room-row views. renderSpaceMood checks
        // that they exist, since the refresh callback can also call it.
        setupSpaceMood(view)

        // One lambda is registered with all three repositories, so a change in any of them redraws
        // the chips, stats and room rows together.
        TagRepository.observe(dataRefreshObserver)
        DeviceRepository.observe(dataRefreshObserver)
        CareLogRepository.observe(dataRefreshObserver)
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the nickname and running the refresh callback picks up preference or
        // repository changes made while the tab was not resumed.
        renderNickname()
        dataRefreshObserver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here matches the registrations in onViewCreated, so the repositories stop
        // calling renders on views that no longer exist.
        TagRepository.unobserve(dataRefreshObserver)
        DeviceRepository.unobserve(dataRefreshObserver)
        CareLogRepository.unobserve(dataRefreshObserver)
    }

    private fun bindViews(root: View) {
        root.applyPageHeader(
            R.drawable.ic_tab_settings,
            R.string.space_title,
            R.string.settings_subtitle,
        )

        // The about-block IDs are reused for the hub header, which shows the nickname, the house
        // and the days-online count.
        tvNickname = root.findViewById(R.id.tv_about_app_name)
        tvHouse = root.findViewById(R.id.tv_about_version)
        tvDaysOnline = root.findViewById(R.id.tv_about_desc)

        flexRooms = root.findViewById(R.id.flex_rooms)
        flexCategories = root.findViewById(R.id.flex_categories)
        etRoomInput = root.findViewById(R.id.et_room_input)
        etCategoryInput = root.findViewById(R.id.et_category_input)
        btnRoomAdd = root.findViewById(R.id.btn_room_add)
        btnCategoryAdd = root.findViewById(R.id.btn_category_add)
        btnExport = root.findViewById(R.id.btn_export)
        btnCopy = root.findViewById(R.id.btn_copy)
        btnClear = root.findViewById(R.id.btn_clear)
        tvExportPreview = root.findViewById(R.id.tv_export_preview)
        scrollSettings = root.findViewById(R.id.scroll_settings)
    }

    /**
     * fragment is used only to resolve the label string.
     */
    private fun bindEntry(root: View, fragment: SettingsFragment, entryId: Int, labelRes: Int, onClick: () -> Unit) {
        val entry = root.findViewById<View>(entryId)
        // The label is resolved through the passed fragment rather than the receiver, which gives
        // the same string because every caller passes this.
        entry.findViewById<TextView>(R.id.tv_entry_label).setText(fragment.getString(labelRes))
        entry.setOnClickListener { onClick() }
    }

    private fun setupQuickEntryGrid(root: View) {
        bindEntry(root, this, R.id.entry_rooms, R.string.settings_entry_rooms) {
            scrollToSection(R.id.section_rooms_anchor)
        }
        bindEntry(root, this, R.id.entry_categories, R.string.settings_entry_categories) {
            scrollToSection(R.id.section_categories_anchor)
        }
        // The export shortcut runs the export right away, then scrolls to the data section, where
        // the preview text has just been filled.
        bindEntry(root, this, R.id.entry_export, R.string.settings_entry_export) {
            doExport()
            scrollToSection(R.id.section_data_anchor)
        }
        bindEntry(root, this, R.id.entry_about, R.string.settings_entry_about) {
            startActivity(AboutAppActivity.intent(requireContext()))
        }
    }

    private fun scrollToSection(anchorId: Int) {
        // If the view is gone or the anchor is not in the layout, the method returns without
        // scrolling.
        val target = view?.findViewById<View>(anchorId) ?: return
        // Posting delays the scroll until the current layout pass finishes, so target.top holds
        // the anchor's laid-out offset within its parent.
        scrollSettings.post {
            scrollSettings.smoothScrollTo(0, target.top)
        }
    }

    private fun bindAbout(root: View) {
        root.findViewById<TextView>(R.id.tv_about_block_app_name).setText(getString(R.string.app_name))
        root.findViewById<TextView>(R.id.tv_about_block_version).setText(
            getString(R.string.space_about_version_fmt, appVersionName()),
        )

        root.findViewById<View>(R.id.card_about)?.setOnClickListener {
            startActivity(AboutAppActivity.intent(requireContext()))
        }
    }

    private fun appVersionName(): String =
        try {
            // Falls back to "1.0" both when versionName is null and when the package lookup throws
            // NameNotFoundException.
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: "1.0"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0"
        }

    /* ── 顶部 Hub ── */

    private fun renderNickname() {
        tvNickname.setText(PersonalizePrefs.nickname)
        tvHouse.setText(PersonalizePrefs.house)
        tvDaysOnline.setText(getString(R.string.space_days_online_fmt, PersonalizePrefs.daysOnline))

        // The click listener is set again on each render, which replaces the previous one rather
        // than stacking listeners.
        tvNickname.setOnClickListener {
            showEditNicknameDialog()
        }
    }

    private fun showEditNicknameDialog() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.space_nickname_default)
            setText(PersonalizePrefs.nickname)
            // These padding values are raw pixels and are not scaled by screen density.
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.space_action_edit_nickname)
            .setView(input)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val newName = input.text.toString().trim()
                // Input that is empty or only whitespace after trimming restores the default
                // nickname string instead of saving a blank name.
                if (newName.isBlank()) {
                    PersonalizePrefs.nickname = getString(R.string.space_nickname_default)
                } else {
                    PersonalizePrefs.nickname = newName
                }
                renderNickname()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /* ── 管家提醒胶囊 ── */

    private fun setupStatCapsules() {
        // Returns silently when the view is gone. Otherwise it clears the container, so each call
        // rebuilds the capsules from scratch.
        val container = view?.findViewById<LinearLayout>(R.id.stat_capsules_container) ?: return
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        
        val allDevices = DeviceRepository.getAll()
        val active = allDevices.count { it.warrantyStatus() == WarrantyStatus.ACTIVE }
        val expiring = allDevices.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        val expired = allDevices.count { it.warrantyStatus() == WarrantyStatus.EXPIRED }
        val careCount = CareLogRepository.count()
        // Counts devices whose warranty ends within the next 28 days, both ends included. A device
        // without an end date is skipped.
        val scheduleCount = allDevices.count { device ->
            val endDate = device.warrantyEndDate()
            if (endDate.isNotBlank()) {
                // A null day count becomes Long.MAX_VALUE and falls outside the range. For
                // example, 10 days counts, 28 counts, 29 does not, and -3 (already expired) does
                // not.
                val days = device.daysUntilExpiry() ?: Long.MAX_VALUE
                days in 0..28 // 4周内即将过保
            } else false
        }

        // Each triple holds a label resource, a count, and a toast format that receives the count
        // on long press. The three warranty states share one toast format.
        val capsuleData = listOf(
            Triple(R.string.space_stat_active, active, R.string.space_stat_toast_fmt),
            Triple(R.string.space_stat_expiring, expiring, R.string.space_stat_toast_fmt),
            Triple(R.string.space_stat_expired, expired, R.string.space_stat_toast_fmt),
            Triple(R.string.space_stat_care, careCount, R.string.space_stat_care_toast_fmt),
            Triple(R.string.space_stat_schedule, scheduleCount, R.string.space_stat_schedule_toast_fmt)
        )

        capsuleData.forEachIndexed { index, (labelRes, count, toastRes) ->
            val capsule = inflater.inflate(R.layout.widget_stat_capsule, container, false)
            val tvLabel = capsule.findViewById<TextView>(R.id.tv_capsule_label)
            val tvCount = capsule.findViewById<TextView>(R.id.tv_capsule_count)
            
            tvLabel.setText(getString(labelRes))
            tvCount.setText(count.toString())
            
            // Returning true consumes the long press so no click handling follows it.
            capsule.setOnLongClickListener {
                Toast.makeText(requireContext(), getString(toastRes, count), Toast.LENGTH_SHORT).show()
                true
            }
            
            container.addView(capsule)
            
            // A spacer is added only between capsules, so five capsules get four spacers. Each
            // spacer is 8 dp wide; at density 2.75 that is (8 × 2.75).toInt() = 22 px.
            if (index < capsuleData.size - 1) {
                val space = Space(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        (8 * resources.displayMetrics.density).toInt(),
                        1
                    )
                }
                container.addView(space)
            }
        }
    }

    private fun renderStats() {
        // Stats are rebuilt by re-inflating the capsules, so every refresh recomputes all five
        // counts from the repositories.
        setupStatCapsules()
    }

    /* ── 空间概览（房间粒度）── */

    private fun setupSpaceMood(root: View) {
        moodRowLiving = root.findViewById(R.id.mood_row_living)
        moodRowKitchen = root.findViewById(R.id.mood_row_kitchen)
        moodRowBed = root.findViewById(R.id.mood_row_bed)

        bindMoodRow(moodRowLiving, "客厅")
        bindMoodRow(moodRowKitchen, "厨房")
        bindMoodRow(moodRowBed, "主卧")

        renderSpaceMood()
    }

    private fun bindMoodRow(row: TextView, room: String) {
        row.setOnClickListener {
            // Selecting the room first lets renderSpaceMood highlight this row before the host
            // activity navigates away.
            selectedMoodRoom = room
            renderSpaceMood()
            (activity as? MainActivity)?.navigateToDevicesWithRoom(room)
            Toast.makeText(
                requireContext(),
                getString(R.string.space_mood_toast_filter, room),
                Toast.LENGTH_SHORT
            ).show()
        }
        // A long press adds the fixed room to the tag list when it is missing. When it already
        // exists, the long press scrolls to the room chips instead.
        row.setOnLongClickListener {
            selectedMoodRoom = room
            val list = TagRepository.getRooms()
            if (!list.contains(room)) {
                val added = TagRepository.addRoom(room)
                // The toast appears only when addRoom reports success. The chips are re-rendered
                // in either case.
                if (added) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.space_mood_toast_room_added, room),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                renderRoomChips()
            } else {
                scrollToSection(R.id.section_rooms_anchor)
            }
            renderSpaceMood()
            // Returning true consumes the long press so the click listener does not also fire.
            true
        }
    }

    private fun renderSpaceMood() {
        // Guards against calls from the refresh callback or the long-press handler before
        // setupSpaceMood has bound the rows.
        if (!::moodRowLiving.isInitialized) return
        val devices = DeviceRepository.getAll()
        moodRowLiving.text = getString(R.string.space_mood_row_living_fmt, countIn(devices, "客厅"))
        moodRowKitchen.text = getString(R.string.space_mood_row_kitchen_fmt, countIn(devices, "厨房"))
        moodRowBed.text = getString(R.string.space_mood_row_bed_fmt, countIn(devices, "主卧"))

        // Exactly one row gets the selected background: the one whose fixed room string equals
        // selectedMoodRoom. If selectedMoodRoom matches none of the three, all rows use the plain
        // background.
        val rows = listOf("客厅" to moodRowLiving, "厨房" to moodRowKitchen, "主卧" to moodRowBed)
        rows.forEach { (room, row) ->
            row.setBackgroundResource(
                if (room == selectedMoodRoom) R.drawable.bg_space_mood_row_selected else R.drawable.bg_space_mood_row
            )
        }
    }

    /**
     * Counts by exact string equality on the device's room field, so a room with a different
     * spelling is not counted.
     */
    private fun countIn(devices: List<Device>, room: String): Int = devices.count { it.room == room }

    /* ── 房间 / 品类标签 ── */

    private fun setupAddButtons() {
        btnRoomAdd.setOnClickListener { handleAddRoom() }
        // GO and DONE submit the input and consume the event. Any other action returns false and
        // is left to default handling.
        etRoomInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                handleAddRoom(); true
            } else false
        }
        btnCategoryAdd.setOnClickListener { handleAddCategory() }
        etCategoryInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                handleAddCategory(); true
            } else false
        }
    }

    private fun handleAddRoom() {
        // A null Editable becomes an empty string, so null input and whitespace-only input both
        // reach the empty-input toast.
        val text = etRoomInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            Toast.makeText(requireContext(), R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        // A false result from addRoom is reported as a duplicate. The field keeps its text, so the
        // user can edit it.
        if (TagRepository.addRoom(text)) {
            etRoomInput.setText("")
            hideKeyboard(etRoomInput)
            Toast.makeText(requireContext(), R.string.space_toast_room_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.space_toast_room_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleAddCategory() {
        val text = etCategoryInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            Toast.makeText(requireContext(), R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        // Works like the room path: the input is cleared and the keyboard hidden only on success,
        // and a false result is shown as a duplicate.
        if (TagRepository.addCategory(text)) {
            etCategoryInput.setText("")
            hideKeyboard(etCategoryInput)
            Toast.makeText(requireContext(), R.string.space_toast_cat_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.space_toast_cat_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    /* ── 导出 / 复制 / 清空 ── */

    private fun setupDataButtons() {
        btnExport.setOnClickListener { doExport() }
        btnCopy.setOnClickListener { doCopy() }
        btnClear.setOnClickListener { confirmClearAll() }
    }

    private fun doExport() {
        // Both export and copy put the same text on the clipboard and in the preview. They differ
        // only in the toast shown.
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.setText(text)
        Toast.makeText(requireContext(), R.string.space_toast_exported, Toast.LENGTH_SHORT).show()
    }

    private fun doCopy() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.setText(text)
        Toast.makeText(requireContext(), R.string.space_toast_copied, Toast.LENGTH_SHORT).show()
    }

    private fun confirmClearAll() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.space_dialog_clear_title)
            .setMessage(R.string.space_dialog_clear_message)
            .setPositiveButton(R.string.space_action_clear) { _, _ ->
                DeviceRepository.clearAll()
                RepairRepository.clearAll()
                CareLogRepository.clearAll()
                TagRepository.resetToDefaults(requireContext())
                Toast.makeText(requireContext(), R.string.space_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /* ── Chips ── */

    private fun renderRoomChips() {
        renderChips(flexRooms,
            items = TagRepository.getRooms(),
            isDefault = { TagRepository.isDefaultRoom(it) },
            onRemove = { TagRepository.removeRoom(it) },
        )
    }

    private fun renderCategoryChips() {
        renderChips(flexCategories,
            items = TagRepository.getCategories(),
            isDefault = { TagRepository.isDefaultCategory(it) },
            onRemove = { TagRepository.removeCategory(it) },
        )
    }

    private fun renderChips(
        container: FlexboxLayout,
        items: List<String>,
        isDefault: (Int) -> Boolean,
        onRemove: (Int) -> Unit,
    ) {
        // Clearing first makes each render a full rebuild, so removed items never leave stale
        // chips behind.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        items.forEachIndexed { index, name ->
            val chip = inflater.inflate(R.layout.widget_closeable_chip, container, false)
            val tvName = chip.findViewById<TextView>(R.id.tv_chip_name)
            val ivClose = chip.findViewById<ImageView>(R.id.iv_chip_close)
            tvName.text = name
            // A default item gets a dimmed, non-clickable close icon and no remove listener. Any
            // other item removes the entry at its index, for example index 2 removes the third
            // item.
            if (isDefault(index)) {
                ivClose.alpha = 0.3f
                ivClose.isClickable = false
            } else {
                ivClose.alpha = 1f
                ivClose.setOnClickListener { onRemove(index) }
            }
            container.addView(chip)
        }
    }

    /* ── 工具 ── */

    private fun copyToClipboard(text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is stored as plain text with a fixed label, and it replaces whatever the
        // clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("warranty_export", text))
    }

    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the field's window token, so the keyboard closes only while that field is attached
        // to a window.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
