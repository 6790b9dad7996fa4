/*
 * Shows the device archive: a searchable, filterable list, an inline add/edit form and a summary
 * panel with quick actions. onViewCreated binds every view, wires the listeners, renders, and
 * registers observers on DeviceRepository and TagRepository; onDestroyView removes them. List
 * state lives in fields (searchText, roomFilter, categoryFilter, warrantyQuickFilter, sortMode)
 * that renderList reads each time it filters DeviceRepository.getAll() for the adapter. Form state
 * (editingDevice, formRoom, formCategory) is loaded by showForm, saved by submitForm and wiped by
 * hideForm. Other screens steer it through applyCategoryFilter, openEditForm and a one-shot room
 * filter that MainActivity holds and onResume consumes.
 */
package com.garmeza.warrantynote.ui.main

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.card.MaterialCardView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.TabDecorBinding
import java.util.Calendar
import java.util.Locale

class DevicesFragment : Fragment() {

    private lateinit var scrollView: NestedScrollView
    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView

    private lateinit var chipRoomAll: TextView
    private lateinit var chipCatAll: TextView
    private lateinit var roomChips: FlexboxLayout
    private lateinit var catChips: FlexboxLayout

    private lateinit var btnAddDevice: TextView
    private lateinit var cardForm: MaterialCardView
    private lateinit var tvFormTitle: TextView
    private lateinit var btnCollapse: TextView

    private lateinit var etName: EditText
    private lateinit var etBrand: EditText
    private lateinit var etModel: EditText
    private lateinit var etSerial: EditText
    private lateinit var layoutPurchaseDate: LinearLayout
    private lateinit var tvPurchaseDate: TextView
    private lateinit var etWarranty: EditText
    private lateinit var etFilterCycle: EditText
    private lateinit var etPrice: EditText
    private lateinit var etNote: EditText
    private lateinit var btnCancel: TextView
    private lateinit var btnSave: TextView

    private lateinit var formRoomChips: FlexboxLayout
    private lateinit var formCatChips: FlexboxLayout

    private lateinit var rvDevices: RecyclerView
    private lateinit var cardEmpty: MaterialCardView

    private lateinit var tvSummaryTotal: TextView
    private lateinit var tvSummaryActive: TextView
    private lateinit var tvSummaryExpiring: TextView
    private lateinit var tvSummaryRooms: TextView
    private lateinit var tvDeviceCount: TextView
    private lateinit var btnSortByExpiry: TextView
    private lateinit var btnSortByRoom: TextView
    private lateinit var tvDevicesInsight: TextView
    private lateinit var llDeviceQuickActions: LinearLayout
    /**
     * Null means no warranty-status restriction. Only the summary quick-action chips set it, and
     * applyPendingRoomFilter and applyCategoryFilter clear it.
     */
    private var warrantyQuickFilter: WarrantyStatus? = null

    private lateinit var adapter: DeviceAdapter
    /**
     * For all five string fields below, an empty string means "no filter" or "nothing selected".
     * renderList treats a blank room or category filter as match-all. formRoom and formCategory
     * hold only the form's chip selection and are kept apart from the list filters.
     */
    private var searchText = ""
    private var roomFilter = ""
    private var categoryFilter = ""
    private var formRoom = ""
    private var formCategory = ""

    /**
     * Passed to the adapter with every list it receives. setupSortToggle keeps the two sort chips
     * in step with it.
     */
    private var sortMode: DeviceListSortMode = DeviceListSortMode.BY_EXPIRY
    /**
     * Null means the form is in add mode. submitForm uses this to choose between update and add,
     * so hideForm must reset it.
     */
    private var editingDevice: Device? = null

    /**
     * Kept as a field so that the same lambda instance reaches both observe and unobserve. A fresh
     * lambda would be a different object.
     */
    private val dataObserver: () -> Unit = { renderList() }
    /**
     * Room and category lists feed both the list filter rows and the form rows, so any tag change
     * redraws both.
     */
    private val tagObserver: () -> Unit = {
        renderFilterChips()
        renderFormChips()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_devices, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this, view,
            R.drawable.bg_tab_devices,
            R.id.tab_promo_devices,
            R.drawable.img_tab_promo_devices,
            R.string.tab_promo_devices_title,
            R.string.tab_promo_devices_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        // Must run first, because every later step reads lateinit view fields. Reading one before
        // assignment throws UninitializedPropertyAccessException.
        bindViews(view)
        // Must precede the first renderList, which hands data to adapter.
        setupRecyclerView()
        setupSearch()
        renderList()
        renderFilterChips()
        renderFormChips()
        setupAddButton()
        setupFormButtons()
        setupDatePicker()
        setupSortToggle()
        renderList()
        renderFilterChips()
        renderFormChips()
        // Registered only after the views and adapter exist, since both observers render into
        // them.
        DeviceRepository.observe(dataObserver)
        TagRepository.observe(tagObserver)
    }

    override fun onResume() {
        super.onResume()
        // Consumed before the renders below so that they already show the new room filter.
        applyPendingRoomFilter()
        renderList()
        renderFilterChips()
        renderFormChips()
    }

    fun applyPendingRoomFilter() {
        // Quietly returns if the host is not MainActivity or nothing is pending. The consume call
        // means each pending room is applied only once.
        val activity = activity as? MainActivity ?: return
        val room = activity.consumePendingDevicesRoomFilter()
        if (room.isNullOrBlank()) return
        // A pending room replaces the category and warranty filters, but search text and sort mode
        // are kept.
        roomFilter = room
        categoryFilter = ""
        warrantyQuickFilter = null
        renderFilterChips()
        renderList()
    }

    /** 按分类筛选设备，并滚动回顶部。*/
    fun applyCategoryFilter(category: String) {
        // A blank category is ignored, so callers cannot clear filters through this method.
        if (category.isBlank()) return
        categoryFilter = category
        roomFilter = ""
        warrantyQuickFilter = null
        renderFilterChips()
        renderList()
        scrollView.smoothScrollTo(0, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the observe calls in onViewCreated. After the view is destroyed its fields point
        // to dead views, so the callbacks must stop here.
        DeviceRepository.unobserve(dataObserver)
        TagRepository.unobserve(tagObserver)
    }

    // ─────────────────────────── 绑定 & 初始化 ────────────────────────────

    private fun bindViews(view: View) {
        applyPageHeader(
            view,
            R.drawable.ic_tab_devices,
            R.string.devices_title,
            R.string.devices_subtitle
        )
        scrollView = view.findViewById(R.id.scroll_view)
        etSearch = view.findViewById(R.id.et_search)
        ivClearSearch = view.findViewById(R.id.iv_clear_search)

        chipRoomAll = view.findViewById(R.id.chip_room_all)
        chipCatAll = view.findViewById(R.id.chip_cat_all)
        roomChips = view.findViewById(R.id.room_chips)
        catChips = view.findViewById(R.id.category_chips)

        btnAddDevice = view.findViewById(R.id.btn_add_device)
        cardForm = view.findViewById(R.id.card_form)
        tvFormTitle = view.findViewById(R.id.tv_form_title)
        btnCollapse = view.findViewById(R.id.btn_collapse)

        etName = view.findViewById(R.id.et_name)
        etBrand = view.findViewById(R.id.et_brand)
        etModel = view.findViewById(R.id.et_model)
        etSerial = view.findViewById(R.id.et_serial)
        layoutPurchaseDate = view.findViewById(R.id.layout_purchase_date)
        tvPurchaseDate = view.findViewById(R.id.tv_purchase_date)
        etWarranty = view.findViewById(R.id.et_warranty)
        etFilterCycle = view.findViewById(R.id.et_filter_cycle)
        etPrice = view.findViewById(R.id.et_price)
        etNote = view.findViewById(R.id.et_note)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnSave = view.findViewById(R.id.btn_save)

        formRoomChips = view.findViewById(R.id.form_room_chips)
        formCatChips = view.findViewById(R.id.form_cat_chips)

        rvDevices = view.findViewById(R.id.rv_devices)
        cardEmpty = view.findViewById(R.id.card_empty)

        tvDeviceCount = view.findViewById(R.id.tv_device_count)
        btnSortByExpiry = view.findViewById(R.id.btn_sort_by_expiry)
        btnSortByRoom = view.findViewById(R.id.btn_sort_by_room)
        // The summary widgets are looked up inside the summary container rather than the whole
        // page.
        val summary = view.findViewById<View>(R.id.devices_archive_summary)
        tvSummaryTotal = summary.findViewById(R.id.tv_summary_total)
        tvSummaryActive = summary.findViewById(R.id.tv_summary_active)
        tvSummaryExpiring = summary.findViewById(R.id.tv_summary_expiring)
        tvSummaryRooms = summary.findViewById(R.id.tv_summary_rooms)
        tvDevicesInsight = summary.findViewById(R.id.tv_devices_insight)
        llDeviceQuickActions = summary.findViewById(R.id.ll_device_quick_actions)
    }

    private fun setupSortToggle() {
        // Exactly one of the two chips looks selected, and that is derived only from sortMode. It
        // is called once at the end to show the default BY_EXPIRY.
        fun refreshSortChips() {
            val byExpiry = sortMode == DeviceListSortMode.BY_EXPIRY
            btnSortByExpiry.setBackgroundResource(
                if (byExpiry) R.drawable.bg_chip_selected else R.drawable.bg_chip
            )
            btnSortByRoom.setBackgroundResource(
                if (!byExpiry) R.drawable.bg_chip_selected else R.drawable.bg_chip
            )
            btnSortByExpiry.setTextColor(
                resources.getColor(
                    if (byExpiry) R.color.white else R.color.text_primary, null
                )
            )
            btnSortByRoom.setTextColor(
                resources.getColor(
                    if (!byExpiry) R.color.white else R.color.text_primary, null
                )
            )
        }

        btnSortByExpiry.setOnClickListener {
            sortMode = DeviceListSortMode.BY_EXPIRY
            refreshSortChips()
            renderList()
        }
        btnSortByRoom.setOnClickListener {
            sortMode = DeviceListSortMode.BY_ROOM
            refreshSortChips()
            renderList()
        }
        refreshSortChips()
    }

    private fun setupRecyclerView() {
        // The first callback opens the form in edit mode for the given device. The second asks for
        // delete confirmation.
        adapter = DeviceAdapter(
            { showForm(it) },
            { confirmDelete(it) }
        )
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapter
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            // Runs on every edit, including the setText("") from the clear icon. So clearing
            // resets searchText, hides the icon and re-renders through this one path.
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString().orEmpty()
                ivClearSearch.isVisible = searchText.isNotEmpty()
                renderList()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        ivClearSearch.setOnClickListener { etSearch.setText("") }
    }

    // ─────────────────────────── 主页 Chips ───────────────────────────────

    private fun renderFilterChips() {
        // 空间行：先清除动态 chip（保留第一个"全部"）
        renderDynamicChips(
            container = roomChips,
            preserveFirst = chipRoomAll,
            items = TagRepository.rooms,
            currentValue = roomFilter,
            onItemClick = { room ->
                roomFilter = room
                // 需要重新渲染 Chips 来更新选中态
                renderFilterChips()
                renderList()
            }
        )
        // Tapping "all" resets the room filter to "". Re-rendering the row moves the selected look
        // back to this chip.
        chipRoomAll.setOnClickListener {
            roomFilter = ""
            renderFilterChips()
            renderList()
        }

        // Chip taps here change only categoryFilter, so a room and a category chosen from these
        // rows combine as an AND.
        renderDynamicChips(
            container = catChips,
            preserveFirst = chipCatAll,
            items = TagRepository.categories,
            currentValue = categoryFilter,
            onItemClick = { cat ->
                categoryFilter = cat
                renderFilterChips()
                renderList()
            }
        )
        chipCatAll.setOnClickListener {
            categoryFilter = ""
            renderFilterChips()
            renderList()
        }
    }

    /**
     * 通用动态 chip 渲染函数。
     * 保留容器中第一个静态 chip（"全部"），只重建其余动态 chip。
     */
    private fun renderDynamicChips(
        container: FlexboxLayout,
        preserveFirst: TextView,
        items: List<String>,
        currentValue: String,
        onItemClick: (String) -> Unit
    ) {
        // 清除动态 chip（保留索引0的静态 chip）
        while (container.childCount > 1) {
            container.removeViewAt(1)
        }
        // 更新"全部" chip 的选中态
        val allSelected = currentValue.isEmpty()
        preserveFirst.setBackgroundResource(
            if (allSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip
        )
        preserveFirst.setTextColor(
            resources.getColor(
                if (allSelected) R.color.white else R.color.text_primary, null
            )
        )
        // 渲染动态 chips
        val inflater = LayoutInflater.from(requireContext())
        items.forEach { item ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, container, false) as TextView
            chip.text = item
            // Selection is plain string equality, so duplicate item strings would both highlight.
            val isSelected = (item == currentValue)
            chip.setBackgroundResource(
                if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip
            )
            chip.setTextColor(
                resources.getColor(
                    if (isSelected) R.color.white else R.color.text_primary, null
                )
            )
            chip.setOnClickListener { onItemClick(item) }
            container.addView(chip)
        }
    }

    // ─────────────────────────── 表单 Chips ───────────────────────────────

    private fun renderFormChips() {
        // Form chips toggle. Tapping the selected chip clears the value to "", and tapping another
        // switches to it. For example, with formRoom "Kitchen", tapping Kitchen gives "" and
        // submitForm will then refuse to save.
        renderFormChipGroup(
            container = formRoomChips,
            items = TagRepository.rooms,
            currentValue = formRoom,
            onItemClick = { room ->
                formRoom = if (formRoom == room) "" else room
                renderFormChips()
            }
        )
        renderFormChipGroup(
            container = formCatChips,
            items = TagRepository.categories,
            currentValue = formCategory,
            onItemClick = { cat ->
                formCategory = if (formCategory == cat) "" else cat
                renderFormChips()
            }
        )
    }

    private fun renderFormChipGroup(
        container: FlexboxLayout,
        items: List<String>,
        currentValue: String,
        onItemClick: (String) -> Unit
    ) {
        // Unlike the filter rows, form rows have no static "all" chip, so every child is removed.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        items.forEach { item ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, container, false) as TextView
            chip.text = item
            val isSelected = (item == currentValue)
            chip.setBackgroundResource(
                if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip
            )
            chip.setTextColor(
                resources.getColor(
                    if (isSelected) R.color.white else R.color.text_primary, null
                )
            )
            chip.setOnClickListener { onItemClick(item) }
            container.addView(chip)
        }
    }

    // ─────────────────────────── 添加按钮 ─────────────────────────────────

    private fun setupAddButton() {
        btnAddDevice.setOnClickListener {
            showForm(null)
        }
    }

    // ─────────────────────────── 表单控制 ─────────────────────────────────

    private fun setupFormButtons() {
        btnCollapse.setOnClickListener { hideForm() }
        btnCancel.setOnClickListener { hideForm() }
        btnSave.setOnClickListener { submitForm() }
    }

    private fun setupDatePicker() {
        layoutPurchaseDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker always opens at today's date, not at the date already shown.
            DatePickerDialog(
                requireContext(),
                { _, year, month, day ->
                    val dateStr = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)
                    tvPurchaseDate.text = dateStr
                    // Primary colour marks a chosen date. clearForm and fillForm switch back to
                    // the hint colour when the field is empty.
                    tvPurchaseDate.setTextColor(resources.getColor(R.color.text_primary, null))
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    private fun showForm(device: Device?) {
        editingDevice = device
        if (device == null) {
            // 新增模式
            tvFormTitle.text = getString(R.string.device_form_title_new)
            // In add mode the new device starts in the room and category the list is currently
            // filtered by, if any.
            formRoom = roomFilter
            formCategory = categoryFilter
            clearForm()
            // clearForm 会清空选中项，重新带入当前筛选
            formRoom = roomFilter
            formCategory = categoryFilter
            resetFormChips()
        } else {
            // 编辑模式
            tvFormTitle.text = getString(R.string.device_form_title_edit)
            // clearForm also resets formRoom and formCategory, so it must come before fillForm.
            // fillForm does not redraw chips, so resetFormChips follows.
            clearForm()
            fillForm(device)
            resetFormChips()
        }
        cardForm.isVisible = true
        // Posted so the scroll runs after the just-shown card has been laid out and its top is
        // current.
        scrollView.post { scrollView.smoothScrollTo(0, cardForm.top) }
    }

    private fun hideForm() {
        cardForm.isVisible = false
        // Cleared so the next save of a form opened with showForm(null) is an add, not an update.
        editingDevice = null
        clearForm()
    }

    /** 打开指定设备的编辑表单 */
    fun openEditForm(deviceId: String) {
        // An unknown id is silently ignored and the form stays as it was.
        val device = DeviceRepository.findById(deviceId) ?: return
        showForm(device)
        scrollView.post { scrollView.smoothScrollTo(0, cardForm.top) }
    }

    private fun clearForm() {
        etName.setText("")
        etBrand.setText("")
        etModel.setText("")
        etSerial.setText("")
        tvPurchaseDate.text = ""
        tvPurchaseDate.setTextColor(resources.getColor(R.color.text_hint, null))
        etWarranty.setText("")
        etFilterCycle.setText("")
        etPrice.setText("")
        etNote.setText("")
        formRoom = ""
        formCategory = ""
        resetFormChips()
    }

    private fun fillForm(device: Device) {
        etName.setText(device.name)
        etBrand.setText(device.brand)
        etModel.setText(device.model)
        etSerial.setText(device.serial)
        tvPurchaseDate.text = device.purchaseDate
        tvPurchaseDate.setTextColor(
            if (device.purchaseDate.isNotBlank()) resources.getColor(R.color.text_primary, null)
            else resources.getColor(R.color.text_hint, null)
        )
        // Zero means "not set" and shows as an empty field, matching submitForm, which stores 0
        // for empty or non-numeric input.
        etWarranty.setText(if (device.warrantyMonths > 0) device.warrantyMonths.toString() else "")
        etFilterCycle.setText(if (device.filterCycleDays > 0) device.filterCycleDays.toString() else "")
        etPrice.setText(if (device.price >= 0) String.format(Locale.US, "%.2f", device.price) else "")
        etNote.setText(device.note)
        formRoom = device.room
        formCategory = device.category
    }

    private fun resetFormChips() {
        renderFormChips()
    }

    // ─────────────────────────── 保存逻辑 ────────────────────────────────

    private fun submitForm() {
        // Checks run in order (name, room, category). The first failure shows a toast and returns
        // with the form still open. Only the name field takes focus, since room and category are
        // chips.
        val name = etName.text.toString().trim()

        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        if (formRoom.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_room_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (formCategory.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_category_required, Toast.LENGTH_SHORT).show()
            return
        }

        val brand = etBrand.text.toString().trim()
        val model = etModel.text.toString().trim()
        val serial = etSerial.text.toString().trim()
        // Read from the display TextView, so it is "" when no date was picked.
        val purchaseDate = tvPurchaseDate.text.toString().trim()
        // Empty or non-numeric text becomes 0, so "12m" is stored as 0 months, and the filter
        // cycle below works the same way.
        val warrantyMonths = etWarranty.text.toString().trim().toIntOrNull() ?: 0
        // -1.0 is the "no price" value that fillForm recognises through its >= 0 check.
        val price = etPrice.text.toString().trim().toDoubleOrNull() ?: -1.0
        val note = etNote.text.toString().trim()
        val filterCycleDays = etFilterCycle.text.toString().trim().toIntOrNull() ?: 0

        if (editingDevice != null) {
            // copy keeps the id and every property not listed, so the update targets the same
            // record.
            val updated = editingDevice!!.copy(
                name = name,
                brand = brand,
                model = model,
                serial = serial,
                purchaseDate = purchaseDate,
                warrantyMonths = warrantyMonths,
                room = formRoom,
                category = formCategory,
                price = price,
                note = note,
                filterCycleDays = filterCycleDays
            )
            DeviceRepository.update(updated)
            Toast.makeText(requireContext(), R.string.device_saved_toast, Toast.LENGTH_SHORT).show()
        } else {
            val newDevice = Device(
                name = name,
                brand = brand,
                model = model,
                serial = serial,
                purchaseDate = purchaseDate,
                warrantyMonths = warrantyMonths,
                room = formRoom,
                category = formCategory,
                price = price,
                note = note,
                filterCycleDays = filterCycleDays
            )
            DeviceRepository.add(newDevice)
            Toast.makeText(requireContext(), R.string.device_saved_toast, Toast.LENGTH_SHORT).show()
        }

        // hideForm runs only after a successful save. The list is then redrawn directly, as well
        // as by any repository callback.
        hideForm()
        renderList()
    }

    // ─────────────────────────── 删除 ─────────────────────────────────────

    private fun confirmDelete(device: Device) {
        // Only the positive button deletes, by id. The negative button has no listener and just
        // dismisses.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
                renderList()
            }
            .show()
    }

    // ─────────────────────────── 渲染列表 ─────────────────────────────────

    private fun renderList() {
        val all = DeviceRepository.getAll()

        val filtered = all.filter { device ->
            val keyword = searchText
            // A non-blank search matches a case-insensitive substring of name, brand, model or
            // serial. Note, room and category are not searched.
            val matchesSearch = if (keyword.isBlank()) true else
                device.name.contains(keyword, ignoreCase = true) ||
                device.brand.contains(keyword, ignoreCase = true) ||
                device.model.contains(keyword, ignoreCase = true) ||
                device.serial.contains(keyword, ignoreCase = true)

            val matchesRoom = roomFilter.isBlank() || device.room == roomFilter
            val matchesCategory = categoryFilter.isBlank() || device.category == categoryFilter
            val matchesWarranty = warrantyQuickFilter == null || device.warrantyStatus() == warrantyQuickFilter
            // All four conditions must hold. With roomFilter "Kitchen" and no other filter, only
            // devices whose room equals "Kitchen" exactly pass.
            matchesSearch && matchesRoom && matchesCategory && matchesWarranty
        }

        adapter.submitGroupedList(filtered, sortMode)

        val isEmpty = filtered.isEmpty()
        rvDevices.isVisible = !isEmpty
        cardEmpty.isVisible = isEmpty
        // Shows the total number of devices, not the filtered count.
        tvDeviceCount.text = getString(R.string.devices_section_count, all.size)

        // The summary always describes the whole archive, whatever filters are active.
        renderArchiveSummary(all)

        // The "filtered" wording appears only when devices exist but the filters exclude them all.
        // With no devices at all, the default wording is shown.
        if (isEmpty && all.isNotEmpty()) {
            // Safe calls return without setting text when the fragment has no view.
            view?.findViewById<TextView>(R.id.tv_empty_title)?.text =
                getString(R.string.devices_empty_title_filtered)
            view?.findViewById<TextView>(R.id.tv_empty_desc)?.text =
                getString(R.string.devices_empty_desc_filtered)
        } else {
            view?.findViewById<TextView>(R.id.tv_empty_title)?.text =
                getString(R.string.devices_empty_title)
            view?.findViewById<TextView>(R.id.tv_empty_desc)?.text =
                getString(R.string.devices_empty_desc)
        }
    }

    private fun renderArchiveSummary(all: List<Device>) {
        // Pairs a chip label with its action.
        data class Quick(val label: String, val onClick: () -> Unit)

        val total = all.size
        val active = all.count { it.warrantyStatus() == WarrantyStatus.ACTIVE }
        val expiring = all.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        // Counts distinct non-blank rooms. Rooms "A", "A", "" and "B" give 2.
        val roomCount = all.map { it.room }.filter { it.isNotBlank() }.distinct().size

        tvSummaryTotal.text = total.toString()
        tvSummaryActive.text = active.toString()
        tvSummaryExpiring.text = expiring.toString()
        tvSummaryRooms.text = roomCount.toString()

        // With no devices a fixed text is shown. Otherwise the format string gets total, active
        // and expiring counts in that order.
        tvDevicesInsight.text = if (total == 0) {
            getString(R.string.devices_summary_insight_default)
        } else {
            getString(
                R.string.devices_summary_insight_fmt,
                total, active, expiring
            )
        }

        // The quick-action chips are rebuilt on every renderList, so they never pile up.
        llDeviceQuickActions.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val actions = listOf(
            Quick(getString(R.string.devices_quick_expiring)) {
                // Each warranty quick action replaces the previous one and keeps the search, room
                // and category filters.
                warrantyQuickFilter = WarrantyStatus.EXPIRING_SOON
                renderList()
            },
            Quick(getString(R.string.devices_quick_expired)) {
                warrantyQuickFilter = WarrantyStatus.EXPIRED
                renderList()
            },
            Quick(getString(R.string.devices_filter_status_all)) {
                warrantyQuickFilter = null
                renderList()
            },
            Quick(getString(R.string.devices_quick_add)) {
                showForm(null)
            }
        )
        val dp = resources.displayMetrics.density
        actions.forEach { action ->
            val chip = inflater.inflate(
                R.layout.widget_closeable_chip,
                llDeviceQuickActions,
                false
            )
            chip.findViewById<TextView>(R.id.tv_chip_name).text = action.label
            // The close icon of the shared chip layout is hidden, because these chips trigger
            // actions instead of removing tags.
            chip.findViewById<View>(R.id.iv_chip_close).isVisible = false
            // Inflating with a parent usually gives margin-capable params. A new WRAP_CONTENT set
            // is the fallback if it does not.
            val lp = chip.layoutParams as? ViewGroup.MarginLayoutParams
                ?: ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            // Converts 8dp to pixels with truncation. At density 2.625, 21.0 becomes 21px.
            lp.marginEnd = (8 * dp).toInt()
            chip.layoutParams = lp
            chip.setOnClickListener { action.onClick() }
            llDeviceQuickActions.addView(chip)
        }
    }
}
