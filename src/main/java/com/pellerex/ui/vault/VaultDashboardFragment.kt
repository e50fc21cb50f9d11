/*
 * Shows the vault's recent files in a four-column grid and offers navigation to files, upload and
 * settings. A VaultViewGuard is created first, and every later step returns early unless
 * guard.isValid holds. The view model's recentFiles and error live data drive the list and an
 * indefinite Snackbar, and viewModel.load() starts the first fetch once the observers are in
 * place. The open dialog and Snackbar are kept in fields so the guard callback and onDestroyView
 * can both dismiss them.
 */
package com.pellerex.ui.vault

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.pellerex.R
import com.pellerex.data.model.FileMeta
import com.pellerex.databinding.FragmentVaultDashboardBinding
import com.pellerex.security.VaultViewGuard
import com.pellerex.ui.files.FileAdapter
import com.pellerex.ui.files.FileListItem

class VaultDashboardFragment : Fragment() {

    private var _binding: FragmentVaultDashboardBinding? = null
    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView clears
     * _binding.
     */
    private val binding get() = _binding!!

    private val viewModel: VaultViewModel by viewModels()
    private lateinit var guard: VaultViewGuard
    private var activeDialog: AlertDialog? = null
    private var errorBar: Snackbar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentVaultDashboardBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The guard callback dismisses dialogs and clears the view contents
        guard = VaultViewGuard(this) { activeDialog?.dismiss(); errorBar?.dismiss(); activeDialog = null; _binding?.recentFiles?.adapter = null; _binding?.storageText?.text = "" }
        // Returning here skips the layout manager, click listeners, observers and the initial
        // load.
        if (!guard.isValid) return

        binding.recentFiles.layoutManager = GridLayoutManager(requireContext(), 4)

        binding.btnFiles.setOnClickListener { findNavController().navigate(R.id.action_vault_to_files) }
        binding.btnUpload.setOnClickListener { findNavController().navigate(R.id.action_vault_to_upload) }
        binding.toolbar.setOnClickListener { findNavController().navigate(VaultDashboardFragmentDirections.actionVaultToSettings()) }

        // Each emission builds a new FileAdapter and replaces the old one, rather than updating
        // the existing list.
        viewModel.recentFiles.observe(viewLifecycleOwner) { files ->
            if (!guard.isValid) return@observe
            // Writes files.size into the storage label, so an empty list shows a count of zero.
            binding.storageText.text = "\u5171 ${files.size} \u4e2a\u6587\u4ef6"
            val adapter = FileAdapter(
                { file -> navigateToFile(file) },
                { file -> confirmDeleteFile(file) },
                { }
            )
            binding.recentFiles.adapter = adapter
            adapter.submitList(files.map { FileListItem.FileEntry(it) })
        }

        viewModel.error.observe(viewLifecycleOwner) { msg ->
            if (msg == null || !guard.isValid) return@observe
            // Dismissing the previous bar first leaves at most one indefinite Snackbar showing.
            errorBar?.dismiss()
            errorBar = Snackbar.make(binding.root, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("\u5237\u65b0") { if (guard.isValid) viewModel.load() }
            errorBar!!.show()
            viewModel.clearError()
        }

        viewModel.load()
    }

    private fun navigateToFile(file: FileMeta) {
        if (!guard.isValid) return

        // Passes id, size, creation time and rotation to the viewer screens under fixed keys.
        val bundle = Bundle().apply {
            putLong("fileId", file.id)
            putLong("fileSize", file.size)
            putString("fileCreatedAt", file.createdAt)
            putInt("rotationDegrees", file.rotationDegrees)
        }
        when {
            // For example, "video/mp4" opens the player and "image/png" opens the image viewer. A
            // null or other MIME type does nothing.
            file.mimeType?.startsWith("video") == true -> {
                findNavController().navigate(R.id.videoPlayerFragment, bundle)
            }
            file.mimeType?.startsWith("image") == true -> {
                findNavController().navigate(R.id.imageViewerFragment, bundle)
            }
            else -> {}
        }
    }

    private fun confirmDeleteFile(file: FileMeta) {
        // Kept in activeDialog so the guard callback and onDestroyView can dismiss it.
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle("删除文件")
            .setMessage("确定删除「${file.name}」吗？")
            .setPositiveButton("删除") { _, _ -> viewModel.deleteFile(file.id) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Dismissing before super ensures no dialog or bar outlives the view, and _binding is cleared
     * last.
     */
    override fun onDestroyView() {
        errorBar?.dismiss(); errorBar = null
        activeDialog?.dismiss(); activeDialog = null
        super.onDestroyView()
        _binding = null
    }
}
