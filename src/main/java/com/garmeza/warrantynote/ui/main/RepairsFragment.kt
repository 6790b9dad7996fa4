/*
 * Shows the care log tab: counters, a summary of the latest entry, a filterable timeline of
 * entries, and an inline form for adding, editing and deleting entries. The fragment registers one
 * render callback with both CareLogRepository and DeviceRepository while its view exists. It also
 * renders on resume, on each filter change and on every CareLogRepository change it is notified
 * of. render rebuilds the whole timeline from CareLogRepository.getAll(), while the form's state
 * lives in editingLog, formDeviceId, formType and the form's views. submitForm picks update or add
 * from editingLog and then collapses the form, which clears editingLog.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButtonToggleGroup
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.policy.PolicyTabUiExtras
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 保养日志 Tab。
 */
class RepairsFragment : Fragment() {

    private lateinit var scrollView: View
    private lateinit var tvStatMonth: TextView
    private lateinit var tvStatMonthLabel: TextView
    private lateinit var tvStatTotal: TextView
    private lateinit var tvStatTotalLabel: TextView
    private lateinit var cardForm: View
    private lateinit var tvFormTitle: TextView
    private lateinit var tvDevicePicker: TextView
    private lateinit var tvCareTypePicker: TextView
    private lateinit var tvCareDate: TextView
    private lateinit var etOperator: EditText
    private lateinit var etDescription: EditText
    private lateinit var etNote: EditText
    private lateinit var btnCancel: TextView
    private lateinit var btnSave: TextView

    private lateinit var llRepairTimeline: LinearLayout
    private lateinit var cardLogsEmpty: View
    private lateinit var tvLogsCount: TextView
    private lateinit var cardCarePlaybook: View
    private lateinit var tvRepairLatestSummary: TextView
    private lateinit var toggleRepairFilter: MaterialButtonToggleGroup

    /**
     * Holds the id of the last checked toggle button; filterLogs compares it against the three
     * known ids.
     */
    private var repairFilterMode: Int = R.id.toggle_repair_all

    /**
     * Non-null means the form is editing this entry, and submitForm will call update with a copy
     * of it instead of add.
     */
    private var editingLog: CareLog? = null
    /**
     * Null means the entry is not tied to any device, which is also the first choice in the device
     * picker.
     */
    private var formDeviceId: String? = null
    /**
     * Reset to ACTION_CLEAN by clearForm, so a new entry has a type even if the picker is never
     * opened.
     */
    private var formType: String = CareLog.ACTION_CLEAN
    /**
     * Used only by prefillSampleLog; the date picker builds the same yyyy-MM-dd shape with
     * String.format.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Kept as a single field so observe and unobserve receive the same lambda reference; a new
     * lambda at unregister time would not match the registered one.
     */
    private val renderObserver: () -> Unit = { render() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_repairs_stages, container, false)

    /**
     * Views must be bound before setupFormListeners runs, because the listeners are set on the
     * lateinit fields that bindViews fills.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_repairs,
            R.id.tab_promo_repairs,
            R.drawable.img_tab_promo_repairs,
            R.string.tab_promo_repairs_title,
            R.string.tab_promo_repairs_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupFormListeners()
        // The form stays hidden until the add button, a card's edit button, openCreateForm or
        // prefillSampleLog shows it.
        cardForm.visibility = View.GONE
        // Observers are added here and removed in onDestroyView, so they are active only while the
        // bound views exist.
        CareLogRepository.observe(renderObserver)
        DeviceRepository.observe(renderObserver)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every resume, so the screen reflects repository contents even when no change
        // callback arrived while the fragment was in the background.
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // render writes to view fields and calls requireContext, so it must not be reachable from
        // the repositories after the view is gone.
        CareLogRepository.unobserve(renderObserver)
        DeviceRepository.unobserve(renderObserver)
    }

    private fun bindViews(root: View) {
        root.applyPageHeader(R.drawable.ic_tab_repairs, R.string.care_title, R.string.care_subtitle)

        scrollView = root.findViewById(R.id.scroll_view)
        // These layout ids are reused: tv_total_cost shows the this-month count and
        // tv_repairs_count shows the total count, as render fills them.
        tvStatMonth = root.findViewById(R.id.tv_total_cost)
        tvStatMonthLabel = root.findViewById(R.id.tv_stats_label)
        tvStatTotal = root.findViewById(R.id.tv_repairs_count)
        tvStatTotalLabel = root.findViewById(R.id.tv_stats_label_total)
        val btnAddRepair = root.findViewById<TextView>(R.id.btn_add_repair)
        btnAddRepair.text = getString(R.string.repairs_action_add)
        // Always opens a blank create form, dropping any edit in progress.
        btnAddRepair.setOnClickListener { resetFormToCreate() }

        cardForm = root.findViewById(R.id.card_form)
        tvFormTitle = root.findViewById(R.id.tv_form_title)
        tvDevicePicker = root.findViewById(R.id.tv_device_picker)
        tvCareTypePicker = root.findViewById(R.id.tv_status_picker)
        tvCareDate = root.findViewById(R.id.tv_repair_date)
        etOperator = root.findViewById(R.id.et_service_provider)
        etDescription = root.findViewById(R.id.et_fault_desc)
        etNote = root.findViewById(R.id.et_result)
        btnCancel = root.findViewById(R.id.btn_cancel)
        btnSave = root.findViewById(R.id.btn_save)
        // The cost input and its label are hidden; submitForm reads no cost.
        root.findViewById<View>(R.id.et_cost).visibility = View.GONE
        root.findViewById<View>(R.id.tv_cost_label).visibility = View.GONE

        llRepairTimeline = root.findViewById(R.id.ll_repair_timeline)
        cardLogsEmpty = root.findViewById(R.id.card_repairs_empty)
        tvLogsCount = root.findViewById(R.id.tv_repair_count)

        cardCarePlaybook = root.findViewById(R.id.card_care_playbook)
        tvRepairLatestSummary = root.findViewById(R.id.tv_repair_latest_summary)

        toggleRepairFilter = root.findViewById(R.id.toggle_repair_filter)
        // Only the checked event updates the mode; an uncheck event is ignored, so the previous
        // mode stays until another button is checked.
        toggleRepairFilter.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                repairFilterMode = checkedId
                render()
            }
        }

    }

    /**
     * Public entry for other screens to open a blank create form; it needs the view to be created,
     * since it touches lateinit views.
     */
    fun openCreateForm() {
        resetFormToCreate()
    }

    private fun setupFormListeners() {
        // Looked up through the fragment's view with safe calls, so a missing collapse button is
        // silently skipped.
        view?.findViewById<TextView>(R.id.btn_collapse)?.setOnClickListener { collapseForm() }
        btnCancel.setOnClickListener { collapseForm() }
        btnSave.setOnClickListener { submitForm() }
        tvDevicePicker.setOnClickListener { showDevicePicker() }
        tvCareTypePicker.setOnClickListener { showTypePicker() }
        tvCareDate.setOnClickListener { showDatePicker() }
    }

    /**
     * Only hides the form and drops the edit target; field contents remain until clearForm or an
     * edit fills them.
     */
    private fun collapseForm() {
        cardForm.visibility = View.GONE
        editingLog = null
    }

    private fun resetFormToCreate() {
        editingLog = null
        tvFormTitle.text = getString(R.string.care_form_title_new)
        clearForm()
        cardForm.visibility = View.VISIBLE
        // Posted so the scroll runs after layout, when cardForm.top reflects the now visible form.
        scrollView.post { scrollView.scrollTo(0, cardForm.top) }
    }

    /**
     * Device and date go back to empty with hint colour, while the type shows the ACTION_CLEAN
     * default in primary colour because it always has a value.
     */
    private fun clearForm() {
        formDeviceId = null
        formType = CareLog.ACTION_CLEAN
        tvDevicePicker.text = ""
        tvDevicePicker.setTextColor(resources.getColor(R.color.text_hint, null))
        tvCareTypePicker.text = formType
        tvCareTypePicker.setTextColor(resources.getColor(R.color.text_primary, null))
        tvCareDate.text = ""
        tvCareDate.setTextColor(resources.getColor(R.color.text_hint, null))
        etOperator.setText("")
        etDescription.setText("")
        etNote.setText("")
    }

    /**
     * The device list is read once when the dialog opens, and the same list is used to resolve the
     * tapped index.
     */
    private fun showDevicePicker() {
        val devices = DeviceRepository.getAll()
        val labels = if (devices.isEmpty()) {
            arrayOf(getString(R.string.care_form_field_device_optional))
        } else {
            // Item 0 is always the no-device choice, so device n sits at index n+1; with devices
            // [A, B], tapping index 2 selects devices[1], which is B.
            arrayOf(getString(R.string.care_form_field_device_optional)) + devices.map { it.name }
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_form_field_device)
            .setItems(labels) { _, which ->
                if (which == 0) {
                    formDeviceId = null
                    tvDevicePicker.text = getString(R.string.care_form_field_device_optional)
                } else {
                    formDeviceId = devices[which - 1].id
                    tvDevicePicker.text = devices[which - 1].name
                }
                tvDevicePicker.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .show()
    }

    private fun showTypePicker() {
        // The dialog items are the type strings themselves, so the tapped index maps straight back
        // to a type value.
        val types = CareLog.ACTION_TYPES.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_type_chip_title)
            .setItems(types) { _, which ->
                formType = types[which]
                tvCareTypePicker.text = formType
                tvCareTypePicker.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .show()
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, so January arrives as month 0 and is shown as 01; the
        // picker opens on today.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            tvCareDate.text = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)
            tvCareDate.setTextColor(resources.getColor(R.color.text_primary, null))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            .show()
    }

    /**
     * Each validation failure shows a toast and returns early, leaving the form open with its
     * contents intact.
     */
    private fun submitForm() {
        val desc = etDescription.text.toString().trim()
        // The description must be at least two characters after trimming, so a single character or
        // only spaces is rejected.
        if (desc.length < 2) {
            Toast.makeText(requireContext(), R.string.care_form_toast_desc_required, Toast.LENGTH_SHORT).show()
            return
        }
        val date = tvCareDate.text.toString().trim()
        if (date.isBlank()) {
            Toast.makeText(requireContext(), R.string.repair_form_toast_date_pick, Toast.LENGTH_SHORT).show()
            return
        }

        // A blank operator is replaced by a fixed default string, so a saved entry never has an
        // empty operator.
        val operator = etOperator.text.toString().trim().ifBlank { "我" }
        val note = etNote.text.toString().trim()

        // Editing keeps the existing id and other untouched fields; new logs use the model defaults.
        val log = editingLog?.copy(
            deviceId = formDeviceId,
            operator = operator,
            actionType = formType,
            date = date,
            description = desc,
            note = note
        ) ?: CareLog(
            deviceId = formDeviceId,
            operator = operator,
            actionType = formType,
            date = date,
            description = desc,
            note = note
        )
        // This check must run before collapseForm, because collapseForm sets editingLog to null.
        if (editingLog != null) CareLogRepository.update(log) else CareLogRepository.add(log)
        Toast.makeText(requireContext(), R.string.care_form_toast_saved, Toast.LENGTH_SHORT).show()
        collapseForm()
    }

    private fun render() {
        val logs = CareLogRepository.getAll()
        // The month counter comes from the repository's own count, not from isInCurrentMonth,
        // which only drives the month filter.
        val monthCount = CareLogRepository.getThisMonthCount()
        tvStatMonth.text = "$monthCount"
        tvStatMonthLabel.text = getString(R.string.care_stat_this_month_fmt, monthCount)
        tvStatTotal.text = "${logs.size}"
        tvStatTotalLabel.text = getString(R.string.care_stat_total_fmt, logs.size)
        tvLogsCount.text = getString(R.string.repairs_section_count_fmt, logs.size)
        // Dates are compared as strings, which orders correctly for zero-padded yyyy-MM-dd values;
        // the summary shows at most the first 24 characters of the description.
        val latest = logs.maxByOrNull { it.date }
        tvRepairLatestSummary.text = if (latest != null) {
            getString(R.string.repair_latest_summary_fmt, latest.description.take(24))
        } else {
            getString(R.string.repair_latest_summary_empty)
        }

        // The timeline is cleared on every render so repeated calls never stack duplicate rows.
        llRepairTimeline.removeAllViews()
        cardLogsEmpty.visibility = if (logs.isEmpty()) View.VISIBLE else View.GONE
        // The playbook card and the empty card appear only when there are no entries at all,
        // whatever filter is selected.
        cardCarePlaybook.visibility = if (logs.isEmpty()) View.VISIBLE else View.GONE

        val filtered = filterLogs(logs).sortedByDescending { it.date }
        // When the filter hides every existing entry, the empty card is reused and the timeline is
        // left empty; with no entries at all, the loop below simply adds nothing.
        if (filtered.isEmpty() && logs.isNotEmpty()) {
            cardLogsEmpty.visibility = View.VISIBLE
            return
        }

        val inflater = LayoutInflater.from(requireContext())
        for (log in filtered) {
            // Inflated with attachToRoot false so the row gets the container's layout params, then
            // added explicitly after binding.
            val card = inflater.inflate(R.layout.widget_repair_timeline_row, llRepairTimeline, false)
            bindLogCard(card, log)
            // Runs after bindLogCard, so it sees a row whose text, colours and buttons are already
            // set.
            PolicyTabUiExtras.applyCareTimelineRow(card, log)
            llRepairTimeline.addView(card)
        }
    }

    /**
     * Matches by a yyyy-MM prefix; during month 6 of year Y the prefix is Y-06, so Y-06-15
     * matches, while strings shorter than seven characters never match.
     */
    private fun isInCurrentMonth(date: String): Boolean {
        if (date.length < 7) return false
        val now = Calendar.getInstance()
        val ym = String.format(Locale.getDefault(), "%04d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
        return date.startsWith(ym)
    }

    /**
     * Any id other than the month or closed buttons shows every entry.
     */
    private fun filterLogs(logs: List<CareLog>): List<CareLog> = when (repairFilterMode) {
        R.id.toggle_repair_all -> logs
        R.id.toggle_repair_month -> logs.filter { isInCurrentMonth(it.date) }
        // This filter matches exactly two action types: clean and stow.
        R.id.toggle_repair_closed -> logs.filter { it.actionType == CareLog.ACTION_CLEAN || it.actionType == CareLog.ACTION_STOW }
        else -> logs
    }

    /**
     * Fills only type, description and today's date; device, operator, note and formDeviceId keep
     * whatever the form held before.
     */
    private fun prefillSampleLog(type: String, description: String) {
        editingLog = null
        formType = type
        tvFormTitle.text = getString(R.string.care_form_title_new)
        tvCareTypePicker.text = type
        etDescription.setText(description)
        val today = dateFmt.format(Calendar.getInstance().time)
        tvCareDate.text = today
        tvCareDate.setTextColor(resources.getColor(R.color.text_primary, null))
        cardForm.visibility = View.VISIBLE
        scrollView.post { scrollView.scrollTo(0, cardForm.top) }
    }

    /**
     * A null deviceId or an id no longer found in DeviceRepository both show the no-device text.
     */
    private fun bindLogCard(card: View, log: CareLog) {
        val device = log.deviceId?.let { DeviceRepository.findById(it) }
        card.findViewById<TextView>(R.id.tv_repair_device).text = device?.name ?: getString(R.string.care_card_no_device)
        card.findViewById<TextView>(R.id.tv_repair_date).text = log.date
        card.findViewById<View>(R.id.tv_repair_cost).visibility = View.GONE
        card.findViewById<TextView>(R.id.tv_repair_fault).text = log.description

        val tvNote = card.findViewById<TextView>(R.id.tv_repair_result)
        tvNote.text = log.note
        // Blank notes and blank operators hide their views, so an empty line does not take space
        // on the card.
        tvNote.visibility = if (log.note.isNotBlank()) View.VISIBLE else View.GONE

        val tvOperator = card.findViewById<TextView>(R.id.tv_repair_provider)
        tvOperator.text = log.operator
        tvOperator.visibility = if (log.operator.isNotBlank()) View.VISIBLE else View.GONE

        val tvType = card.findViewById<TextView>(R.id.tv_repair_status)
        val accent = card.findViewById<View>(R.id.view_care_accent)
        tvType.text = log.actionType
        // Each known type gets its own tag background and accent colour; unknown types fall back
        // to the pending tag with the brand colour, and the accent view is optional.
        when (log.actionType) {
            CareLog.ACTION_CLEAN -> {
                tvType.setBackgroundResource(R.drawable.bg_tag_status_done)
                accent?.setBackgroundColor(resources.getColor(R.color.success, null))
            }
            CareLog.ACTION_STOW -> {
                tvType.setBackgroundResource(R.drawable.bg_device_status_expired)
                accent?.setBackgroundColor(resources.getColor(R.color.text_hint, null))
            }
            CareLog.ACTION_INSPECT -> {
                tvType.setBackgroundResource(R.drawable.bg_tag_status_pending)
                accent?.setBackgroundColor(resources.getColor(R.color.warning, null))
            }
            CareLog.ACTION_REPLACE -> {
                tvType.setBackgroundResource(R.drawable.bg_tag_status_repairing)
                accent?.setBackgroundColor(resources.getColor(R.color.link_blue, null))
            }
            else -> {
                tvType.setBackgroundResource(R.drawable.bg_tag_status_pending)
                accent?.setBackgroundColor(resources.getColor(R.color.brand, null))
            }
        }

        // The handlers capture this exact log instance, so edit and delete act on the entry as it
        // was at render time.
        card.findViewById<TextView>(R.id.btn_repair_edit).setOnClickListener { openEditForm(log) }
        card.findViewById<TextView>(R.id.btn_repair_delete).setOnClickListener { confirmDelete(log) }
    }

    private fun openEditForm(log: CareLog) {
        editingLog = log
        tvFormTitle.text = getString(R.string.care_form_title_edit)
        formDeviceId = log.deviceId
        formType = log.actionType
        val device = log.deviceId?.let { DeviceRepository.findById(it) }
        // If the stored device no longer exists, the picker shows the optional label while
        // formDeviceId still keeps the old id, which is saved again unless a new device is picked.
        tvDevicePicker.text = device?.name ?: getString(R.string.care_form_field_device_optional)
        tvDevicePicker.setTextColor(resources.getColor(R.color.text_primary, null))
        tvCareTypePicker.text = log.actionType
        tvCareTypePicker.setTextColor(resources.getColor(R.color.text_primary, null))
        tvCareDate.text = log.date
        tvCareDate.setTextColor(resources.getColor(R.color.text_primary, null))
        etOperator.setText(log.operator)
        etDescription.setText(log.description)
        etNote.setText(log.note)
        cardForm.visibility = View.VISIBLE
        scrollView.post { scrollView.scrollTo(0, cardForm.top) }
    }

    /**
     * Deletion is by id and happens only on the positive button; cancel just dismisses the dialog.
     */
    private fun confirmDelete(log: CareLog) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.repair_dialog_delete_title)
            .setMessage(R.string.repair_dialog_delete_message)
            .setPositiveButton(R.string.repair_dialog_delete_confirm) { _, _ ->
                CareLogRepository.delete(log.id)
                Toast.makeText(requireContext(), R.string.care_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.repair_dialog_delete_cancel, null)
            .show()
    }
}
