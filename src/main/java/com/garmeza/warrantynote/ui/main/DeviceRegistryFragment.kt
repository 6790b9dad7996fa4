/*
 * Shows the device list with search and filters, and lets the user add, edit and delete devices
 * through bottom sheets. The search text, room, category and warranty bucket filters are kept in
 * fields. Every filter change ends in renderList, which reads all devices from DeviceRepository,
 * filters them, sorts them by days until expiry and then by name, and passes them to the grouped
 * adapter. The observers registered in onViewCreated and removed in onDestroyView re-render the
 * list when devices change, and rebuild an open filter sheet when tags change. The form sheet
 * keeps its room, category and date choices in separate fields, and editingDevice decides whether
 * saving updates an existing device or adds a new one.
 */
package com.garmeza.warrantynote.ui.main

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.util.TabDecorBinding
import java.util.Calendar
import java.util.Locale

class DeviceRegistryFragment : Fragment() {

    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private lateinit var btnOpenFilter: TextView
    private lateinit var rvDevices: RecyclerView
    private lateinit var cardEmpty: View
    private lateinit var tvDeviceCount: TextView
    private lateinit var chipGroupWarranty: ChipGroup
    private lateinit var fabAdd: TextView

    /**
     * Raw, untrimmed text from the search box. When it is blank, search is off; otherwise it is
     * matched case-insensitively against name, brand, model and serial.
     */
    private var searchText = ""
    /**
     * Empty means every room. Otherwise a device must have exactly this room value.
     */
    private var roomFilter = ""
    /**
     * Empty means every category. Otherwise a device needs an exact category match.
     */
    private var categoryFilter = ""
    private var warrantyFilter = WarrantyRiskBucket.ALL
    /**
     * Index 0 holds the "all rooms" label and the repository rooms follow it, so a spinner
     * position maps straight into this list.
     */
    private var roomSpinnerLabels: List<String> = emptyList()

    /**
     * Each dialog reference is non-null only while its sheet is open. The dismiss listeners set it
     * back to null.
     */
    private var formDialog: BottomSheetDialog? = null
    private var filterDialog: BottomSheetDialog? = null
    /**
     * Null means the open form creates a new device rather than updating one.
     */
    private var editingDevice: Device? = null
    /**
     * These form fields are separate from the list filters. An empty string means no choice.
     * formPurchaseDate is either empty or in yyyy-MM-dd form.
     */
    private var formRoom = ""
    private var formCategory = ""
    private var formPurchaseDate = ""
    /**
     * Set while refreshRoomSpinner repopulates the spinner, so the selection callbacks fired then
     * do not overwrite roomFilter.
     */
    private var suppressRoomSpinner = false

    private lateinit var adapter: RegistryGroupedDeviceAdapter

    /**
     * Kept as a field so that the same lambda instance goes to observe and later to unobserve.
     */
    private val dataObserver = { renderList() }
    /**
     * Tag changes only matter while the filter sheet is visible, because the form sheet reads tags
     * only when it builds its chips.
     */
    private val tagObserver: () -> Unit = {
        if (filterDialog?.isShowing == true) refreshFilterSheet()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_device_registry, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecorBinding.bindTabImmersive(
            this, view,
            R.drawable.bg_tab_devices,
            R.id.tab_promo_devices,
            R.drawable.img_tab_promo_devices,
            R.string.tab_promo_devices_title,
            R.string.tab_promo_devices_subtitle
        )

        etSearch = view.findViewById(R.id.et_search)
        ivClearSearch = view.findViewById(R.id.iv_clear_search)
        btnOpenFilter = view.findViewById(R.id.btn_open_filter)
        rvDevices = view.findViewById(R.id.rv_devices)
        cardEmpty = view.findViewById(R.id.card_empty)
        tvDeviceCount = view.findViewById(R.id.tv_device_count)
        chipGroupWarranty = view.findViewById(R.id.chip_group_warranty)
        fabAdd = view.findViewById(R.id.fab_add_device)

        // Views and the adapter must exist before anything calls renderList, so the repository
        // observers are registered only after this setup.
        setupSearch()
        setupRecyclerView()
        setupWarrantyChips()

        fabAdd.setOnClickListener { showForm(null) }
        btnOpenFilter.setOnClickListener { showFilterSheet() }

        DeviceRepository.observe(dataObserver)
        TagRepository.observe(tagObserver)
    }

    /**
     * Pairs with onViewCreated. Open sheets are dismissed, and the observers are removed by
     * passing the same lambda instances.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        formDialog?.dismiss()
        filterDialog?.dismiss()
        DeviceRepository.unobserve(dataObserver)
        TagRepository.unobserve(tagObserver)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the repository each time the fragment comes back to the foreground.
        renderList()
    }

    private fun setupSearch() {
        ivClearSearch.visibility = View.GONE
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is treated as empty, which turns search off.
                searchText = s?.toString() ?: ""
                ivClearSearch.visibility = if (searchText.isNotBlank()) View.VISIBLE else View.GONE
                renderList()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Setting empty text fires afterTextChanged, which clears searchText, hides this icon and
        // re-renders.
        ivClearSearch.setOnClickListener { etSearch.setText("") }
    }

    private fun setupRecyclerView() {
        val unassigned = getString(R.string.registry_room_unassigned)
        // The adapter receives a room label, a header-text formatter that takes a room and a
        // count, and callbacks for toggling a room, opening, editing and deleting.
        adapter = RegistryGroupedDeviceAdapter(
            unassigned,
            { room, count ->
                getString(R.string.registry_room_fmt, room, count)
            },
            { room ->
                adapter.toggleRoom(room)
                renderList()
            },
            { device -> openDetail(device.id) },
            { device -> openEditForm(device.id) },
            { device -> confirmDelete(device) }
        )
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapter
    }

    private fun setupWarrantyChips() {
        syncWarrantyChips()
        chipGroupWarranty.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            warrantyFilter = chipIdToBucket(checkedIds.first())
            renderList()
        }
    }

    /**
     * Any id that is not one of the three bucket chips maps to ALL. bucketToChipId is the reverse
     * mapping, and it sends every other bucket to the "all" chip.
     */
    private fun chipIdToBucket(chipId: Int): WarrantyRiskBucket = when (chipId) {
        R.id.chip_warranty_30 -> WarrantyRiskBucket.WITHIN_30
        R.id.chip_warranty_90 -> WarrantyRiskBucket.WITHIN_90
        R.id.chip_warranty_expired -> WarrantyRiskBucket.EXPIRED
        else -> WarrantyRiskBucket.ALL
    }

    private fun bucketToChipId(bucket: WarrantyRiskBucket): Int = when (bucket) {
        WarrantyRiskBucket.WITHIN_30 -> R.id.chip_warranty_30
        WarrantyRiskBucket.WITHIN_90 -> R.id.chip_warranty_90
        WarrantyRiskBucket.EXPIRED -> R.id.chip_warranty_expired
        else -> R.id.chip_warranty_all
    }

    private fun syncWarrantyChips() {
        chipGroupWarranty.check(bucketToChipId(warrantyFilter))
    }

    /**
     * Entry point for callers outside the fragment. It moves the checked chip to match, re-renders
     * and scrolls to the top. The view must already be created, because the lateinit views are
     * used here.
     */
    fun applyWarrantyFilter(bucket: WarrantyRiskBucket) {
        warrantyFilter = bucket
        syncWarrantyChips()
        renderList()
        rvDevices.scrollToPosition(0)
    }

    /**
     * Builds a new sheet each time it opens. The spinner and category chips only change the filter
     * fields. The list re-renders when Done is pressed or on the next renderList from any other
     * trigger.
     */
    private fun showFilterSheet() {
        val dialog = BottomSheetDialog(requireContext())
        val sheet = layoutInflater.inflate(R.layout.layout_sheet_cabinet_filters, null)
        dialog.setContentView(sheet)

        val spinnerRoom = sheet.findViewById<Spinner>(R.id.spinner_room)
        val catChips = sheet.findViewById<FlexboxLayout>(R.id.category_chips)
        val chipCatAll = sheet.findViewById<TextView>(R.id.chip_cat_all)

        spinnerRoom.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (suppressRoomSpinner) return
                // Position 0 is the "all" label and clears the filter. getOrNull turns a position
                // outside the labels into an empty filter.
                roomFilter = if (position == 0) "" else roomSpinnerLabels.getOrNull(position).orEmpty()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        chipCatAll.setOnClickListener {
            categoryFilter = ""
            refreshCategoryChips(catChips, chipCatAll)
        }

        // The listener is attached before the spinner is filled, which is why refreshRoomSpinner
        // raises suppressRoomSpinner.
        refreshRoomSpinner(spinnerRoom)
        refreshCategoryChips(catChips, chipCatAll)

        sheet.findViewById<TextView>(R.id.btn_filter_done).setOnClickListener {
            renderList()
            dialog.dismiss()
        }

        filterDialog = dialog
        // Clearing the reference here stops tagObserver from refreshing a sheet that is closed.
        dialog.setOnDismissListener { filterDialog = null }
        dialog.show()
    }

    private fun refreshFilterSheet() {
        // Looks up the views on whichever sheet is open. Every lookup yields null once no sheet is
        // shown, and the null checks then skip the work.
        val spinnerRoom = filterDialog?.findViewById<Spinner>(R.id.spinner_room)
        if (spinnerRoom != null) refreshRoomSpinner(spinnerRoom)
        val catChips = filterDialog?.findViewById<FlexboxLayout>(R.id.category_chips)
        val chipCatAll = filterDialog?.findViewById<TextView>(R.id.chip_cat_all)
        if (catChips != null && chipCatAll != null) refreshCategoryChips(catChips, chipCatAll)
    }

    private fun refreshRoomSpinner(spinnerRoom: Spinner) {
        val label = getString(R.string.registry_filter_all_room)
        roomSpinnerLabels = listOf(label) + TagRepository.getRooms()
        // Ignore the selection callbacks fired while the spinner is being repopulated
        suppressRoomSpinner = true
        spinnerRoom.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            roomSpinnerLabels
        )
        // A room that is no longer in the list gives -1, which is coerced to 0 and shows "all",
        // while roomFilter keeps its value. For example, with labels [all, A, B] and roomFilter B,
        // the index is 2.
        val index = if (roomFilter.isBlank()) 0 else roomSpinnerLabels.indexOf(roomFilter).coerceAtLeast(0)
        spinnerRoom.setSelection(index)
        // The flag is lowered only after setSelection, so the selection made while repopulating is
        // ignored too.
        suppressRoomSpinner = false
    }

    private fun refreshCategoryChips(
        catChips: FlexboxLayout,
        chipCatAll: TextView
    ) {
        // Everything up to and including the "all" chip stays, and the dynamic chips after it are
        // removed. If the "all" chip sits at index 0, children from index 1 onward are removed. If
        // it is missing, indexOf gives -1 and every child goes.
        val keepFromIndex = catChips.indexOfChild(chipCatAll) + 1
        while (catChips.childCount > keepFromIndex) {
            catChips.removeViewAt(keepFromIndex)
        }
        TagRepository.getCategories().forEach { cat ->
            catChips.addView(makeChip(cat, cat == categoryFilter) { clicked ->
                categoryFilter = if (categoryFilter == clicked) "" else clicked
                refreshCategoryChips(catChips, chipCatAll)
            })
        }
        // The "all" chip is styled as selected exactly when no category is chosen.
        updateChipStyle(chipCatAll, categoryFilter.isBlank())
    }

    /**
     * Builds a plain TextView that looks like a chip, with the chip_height height, right and
     * bottom margins of chip_gap, and horizontal padding. Its style depends on selected.
     */
    private fun makeChip(text: String, selected: Boolean, onClick: (String) -> Unit): TextView {
        val chip = TextView(requireContext())
        chip.text = text
        val lp = FlexboxLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            chip.resources.getDimensionPixelSize(R.dimen.chip_height)
        )
        lp.setMargins(
            0,
            0,
            chip.resources.getDimensionPixelSize(R.dimen.chip_gap),
            chip.resources.getDimensionPixelSize(R.dimen.chip_gap)
        )
        chip.layoutParams = lp
        chip.setPadding(
            chip.resources.getDimensionPixelSize(R.dimen.chip_padding_h), 0,
            chip.resources.getDimensionPixelSize(R.dimen.chip_padding_h), 0
        )
        chip.gravity = Gravity.CENTER
        chip.includeFontPadding = false
        chip.background = if (selected) {
            chip.resources.getDrawable(R.drawable.bg_chip_selected, null)
        } else {
            chip.resources.getDrawable(R.drawable.bg_chip_unselected, null)
        }
        chip.setTextColor(
            chip.resources.getColor(
                if (selected) R.color.white else R.color.text_primary,
                null
            )
        )
        chip.textSize = 13f
        // The callback receives the chip's label string, not the view, so handlers compare labels
        // with the stored filter.
        chip.setOnClickListener { onClick(text) }
        return chip
    }

    /**
     * Applies the same selected or unselected background and text colour that makeChip uses, on a
     * view that already exists.
     */
    private fun updateChipStyle(view: TextView, selected: Boolean) {
        view.background = if (selected) {
            resources.getDrawable(R.drawable.bg_chip_selected, null)
        } else {
            resources.getDrawable(R.drawable.bg_chip_unselected, null)
        }
        view.setTextColor(resources.getColor(if (selected) R.color.white else R.color.text_primary, null))
    }

    /**
     * Passing null opens an empty form for a new device. The dismiss listener resets
     * editingDevice, however the sheet is closed.
     */
    private fun showForm(device: Device?) {
        editingDevice = device
        val dialog = BottomSheetDialog(requireContext())
        val sheet = layoutInflater.inflate(R.layout.layout_sheet_cabinet_device_form, null)
        dialog.setContentView(sheet)
        bindFormSheet(sheet, device)
        formDialog = dialog
        dialog.setOnDismissListener {
            formDialog = null
            editingDevice = null
        }
        dialog.show()
    }

    private fun bindFormSheet(sheet: View, device: Device?) {
        val tvFormTitle = sheet.findViewById<TextView>(R.id.tv_form_title)
        val btnCollapse = sheet.findViewById<TextView>(R.id.btn_collapse)
        val etName = sheet.findViewById<EditText>(R.id.et_name)
        val etBrand = sheet.findViewById<EditText>(R.id.et_brand)
        val etModel = sheet.findViewById<EditText>(R.id.et_model)
        val etSerial = sheet.findViewById<EditText>(R.id.et_serial)
        val layoutPurchaseDate = sheet.findViewById<LinearLayout>(R.id.layout_purchase_date)
        val tvPurchaseDate = sheet.findViewById<TextView>(R.id.tv_purchase_date)
        val etWarranty = sheet.findViewById<EditText>(R.id.et_warranty)
        val etFilterCycle = sheet.findViewById<EditText>(R.id.et_filter_cycle)
        val etPrice = sheet.findViewById<EditText>(R.id.et_price)
        val etNote = sheet.findViewById<EditText>(R.id.et_note)
        val btnCancel = sheet.findViewById<TextView>(R.id.btn_cancel)
        val btnSave = sheet.findViewById<TextView>(R.id.btn_save)

        val dateFormat = "yyyy-MM-dd"
        if (device != null) {
            tvFormTitle.text = getString(R.string.device_form_title_edit)
            etName.setText(device.name)
            etBrand.setText(device.brand)
            etModel.setText(device.model)
            etSerial.setText(device.serial)
            // When there is no date, the pattern text itself is shown as a placeholder, while
            // formPurchaseDate stays empty.
            tvPurchaseDate.text = device.purchaseDate.ifBlank { dateFormat }
            formPurchaseDate = device.purchaseDate
            // Zero or negative numbers show as an empty field. A negative price means no price,
            // because saveDevice stores -1.0 for a blank or unparseable price. A price of 12.5
            // shows as "12.50".
            etWarranty.setText(if (device.warrantyMonths > 0) device.warrantyMonths.toString() else "")
            etFilterCycle.setText(if (device.filterCycleDays > 0) device.filterCycleDays.toString() else "")
            etPrice.setText(
                if (device.price >= 0) String.format(Locale.US, "%.2f", device.price) else ""
            )
            etNote.setText(device.note)
            formRoom = device.room
            formCategory = device.category
        } else {
            tvFormTitle.text = getString(R.string.registry_sheet_form_title_new)
            etName.setText("")
            etBrand.setText("")
            etModel.setText("")
            etSerial.setText("")
            tvPurchaseDate.text = dateFormat
            formPurchaseDate = ""
            etWarranty.setText("")
            etPrice.setText("")
            etNote.setText("")
            formRoom = ""
            formCategory = ""
        }

        val roomChips = sheet.findViewById<FlexboxLayout>(R.id.form_room_chips)
        val catChips = sheet.findViewById<FlexboxLayout>(R.id.form_cat_chips)
        // Called after formRoom and formCategory are set, so the chips for the edited device show
        // as selected.
        renderFormChips(roomChips, catChips)

        // Dismisses through the formDialog field, which triggers the dismiss listener that clears
        // formDialog and editingDevice.
        fun closeForm() {
            formDialog?.dismiss()
        }

        btnCollapse.setOnClickListener { closeForm() }
        btnCancel.setOnClickListener { closeForm() }

        layoutPurchaseDate.setOnClickListener { pickDate(tvPurchaseDate) }

        btnSave.setOnClickListener {
            saveDevice(etName, etBrand, etModel, etSerial, etWarranty, etFilterCycle, etPrice, etNote) {
                closeForm()
            }
        }
    }

    /**
     * Both rows are rebuilt on any tap. A tap toggles the selection in one row, and rebuilding
     * restyles every chip from formRoom and formCategory.
     */
    private fun renderFormChips(roomChips: FlexboxLayout, catChips: FlexboxLayout) {
        roomChips.removeAllViews()
        TagRepository.getRooms().forEach { room ->
            roomChips.addView(makeFormChip(room, room == formRoom) { clicked ->
                formRoom = if (formRoom == clicked) "" else clicked
                renderFormChips(roomChips, catChips)
            })
        }
        catChips.removeAllViews()
        TagRepository.getCategories().forEach { cat ->
            catChips.addView(makeFormChip(cat, cat == formCategory) { clicked ->
                formCategory = if (formCategory == clicked) "" else clicked
                renderFormChips(roomChips, catChips)
            })
        }
    }

    /**
     * Wraps makeChip and sets the right and bottom margins to chip_gap again on the same layout
     * params.
     */
    private fun makeFormChip(text: String, selected: Boolean, onClick: (String) -> Unit): TextView {
        val chip = makeChip(text, selected, onClick)
        val lp = chip.layoutParams as FlexboxLayout.LayoutParams
        lp.setMargins(0, 0, resources.getDimensionPixelSize(R.dimen.chip_gap), resources.getDimensionPixelSize(R.dimen.chip_gap))
        chip.layoutParams = lp
        return chip
    }

    private fun pickDate(tvPurchaseDate: TextView) {
        val cal = Calendar.getInstance()
        // Pre-selects a stored yyyy-MM-dd date. A malformed value throws, either while parsing a
        // number or when indexing a missing part. The exception is swallowed, and the dialog then
        // starts from the fields set before the failure, with today for the rest.
        if (formPurchaseDate.isNotBlank()) {
            try {
                val parts = formPurchaseDate.split("-")
                cal.set(Calendar.YEAR, parts[0].toInt())
                // Calendar months are zero-based, so a stored month of 03 becomes 2.
                cal.set(Calendar.MONTH, parts[1].toInt() - 1)
                cal.set(Calendar.DAY_OF_MONTH, parts[2].toInt())
            } catch (_: Exception) {
            }
        }
        DatePickerDialog(requireContext(), { _, year, month, day ->
            val date = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)
            formPurchaseDate = date
            tvPurchaseDate.text = date
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun saveDevice(
        etName: EditText,
        etBrand: EditText,
        etModel: EditText,
        etSerial: EditText,
        etWarranty: EditText,
        etFilterCycle: EditText,
        etPrice: EditText,
        etNote: EditText,
        onSuccess: () -> Unit
    ) {
        // Validates name, room and category in that order. The first failure shows a toast and
        // returns, leaving the form open.
        val name = etName.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_name_required, Toast.LENGTH_SHORT).show()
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

        // An edit fills in a copy of the device being edited, while a new entry starts from a
        // default Device. Either way the repository call below receives this object.
        val target = editingDevice?.copy() ?: Device()
        target.name = name
        target.brand = etBrand.text.toString().trim()
        target.model = etModel.text.toString().trim()
        target.serial = etSerial.text.toString().trim()
        target.purchaseDate = formPurchaseDate
        // Blank or unparseable warranty and filter-cycle text becomes 0, which bindFormSheet shows
        // as an empty field. For example, "abc" gives 0.
        target.warrantyMonths = etWarranty.text.toString().toIntOrNull() ?: 0
        target.filterCycleDays = etFilterCycle.text.toString().trim().toIntOrNull() ?: 0
        // A blank or unparseable price is stored as -1.0, the value that bindFormSheet treats as
        // no price.
        target.price = etPrice.text.toString().toDoubleOrNull() ?: -1.0
        target.note = etNote.text.toString().trim()
        target.room = formRoom
        target.category = formCategory

        // editingDevice is still set at this point, because it is cleared only when the sheet is
        // dismissed in onSuccess below.
        if (editingDevice != null) {
            DeviceRepository.update(target)
        } else {
            DeviceRepository.add(target)
        }

        // onSuccess closes the sheet before the toast is shown.
        onSuccess()
        Toast.makeText(requireContext(), R.string.device_saved_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * The device is deleted by id only after confirmation. The cancel button has no listener, so
     * it only closes the dialog.
     */
    private fun confirmDelete(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }

    /**
     * An unknown id does nothing, so a stale id from a caller opens no form.
     */
    fun openEditForm(deviceId: String) {
        val device = DeviceRepository.findById(deviceId) ?: return
        showForm(device)
    }

    fun applyCategoryFilter(category: String) {
        categoryFilter = category
        renderList()
    }

    fun applyPendingRoomFilter() {
        // Asks MainActivity for a pending room. A missing activity or a blank value leaves the
        // current room filter untouched.
        val room = (activity as? MainActivity)?.consumePendingDevicesRoomFilter().orEmpty()
        if (room.isNotBlank()) {
            roomFilter = room
            renderList()
        }
    }

    private fun openDetail(deviceId: String) {
        // Tapping a device therefore opens the same edit sheet as the edit action.
        openEditForm(deviceId)
    }

    /**
     * Every filter change leads here. The list is rebuilt in full from the repository each time,
     * with no incremental updates.
     */
    private fun renderList() {
        val all = DeviceRepository.getAll()
        // The four conditions are combined with AND, and each blank or ALL condition passes every
        // device.
        val filtered = all.filter { device ->
            val searchMatch = searchText.isBlank() ||
                device.name.contains(searchText, ignoreCase = true) ||
                device.brand.contains(searchText, ignoreCase = true) ||
                device.model.contains(searchText, ignoreCase = true) ||
                device.serial.contains(searchText, ignoreCase = true)
            val roomMatch = roomFilter.isBlank() || device.room == roomFilter
            val catMatch = categoryFilter.isBlank() || device.category == categoryFilter
            val warrantyMatch = warrantyFilter == WarrantyRiskBucket.ALL || warrantyFilter.matches(device)
            searchMatch && roomMatch && catMatch && warrantyMatch
        }.sortedWith(
            compareBy<Device> { it.daysUntilExpiry() ?: Long.MAX_VALUE }
                .thenBy { it.name }
        )

        adapter.submitGrouped(filtered)

        val empty = filtered.isEmpty()
        // The list and the empty card swap visibility, so exactly one of them is shown.
        rvDevices.visibility = if (empty) View.GONE else View.VISIBLE
        cardEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // Shows the filtered count over the total, for example "3 / 10".
        tvDeviceCount.text = "${filtered.size} / ${all.size}"
    }
}
