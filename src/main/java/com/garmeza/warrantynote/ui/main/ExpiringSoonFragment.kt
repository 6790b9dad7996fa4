/*
 * Lists the devices whose warranty status is EXPIRING_SOON, and shows an empty card when there are
 * none. One observer is registered on DeviceRepository in onViewCreated and removed in
 * onDestroyView. While the view exists, every repository change filters the full device list
 * again. Edit hands the device id to MainActivity's devices tab. Delete asks for confirmation
 * first and leaves the refresh to the observer.
 */
package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 即将到期：列出质保状态为 EXPIRING_SOON 的设备，可编辑（跳到设备页表单）或删除。
 */
class ExpiringSoonFragment : Fragment() {
    /**
     * Set in onViewCreated. render reads it, so render must not run before the view exists.
     */
    private lateinit var cardEmpty: View
    private val adapter = DeviceAdapter(
        // The tab switch in navigateToDevicesAndEdit closes this page.
        onEdit = { device -> (activity as? MainActivity)?.navigateToDevicesAndEdit(device.id) },
        onDelete = { confirmDelete(it) },
    )

    /** Held as one field so unobserve receives the same instance that observe registered. */
    private val observer: () -> Unit = { render() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_expiring_soon, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cardEmpty = view.findViewById(R.id.card_empty)
        view.findViewById<RecyclerView>(R.id.rv_expiring_list).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            // Returns to the previous page by popping the parent fragment manager's back stack.
            parentFragmentManager.popBackStack()
        }
        // Registers first, then renders once for the current data. Later renders come from the
        // observer.
        DeviceRepository.observe(observer)
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, the repository would keep calling render after the view is gone, and
        // render would touch the old layout's views.
        DeviceRepository.unobserve(observer)
    }

    private fun render() {
        // Reads all devices again on each render. The list keeps the repository's order.
        val devices = DeviceRepository.getAll().filter { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        cardEmpty.isVisible = devices.isEmpty()
        adapter.submitList(devices)
    }

    private fun confirmDelete(device: Device) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                // The observer re-renders the list once the repository reports the change.
                DeviceRepository.delete(device.id)
                // If the device is already gone, delete changes nothing, but the toast still
                // shows.
                Toast.makeText(requireContext(), R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .show()
    }
}
