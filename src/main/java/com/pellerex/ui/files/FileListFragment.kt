/*
 * Shows the contents of one vault folder as a three-column grid, with folders before files, and
 * turns taps and long-press menus into navigation or view-model calls for rename, move, delete,
 * folder creation and export. The view model's folder, file, all-folder and error streams drive
 * the list, the move dialogs and a retry snackbar. Exporting runs through pendingExport: the save
 * dialog records the file with the current session access, then an optional
 * notification-permission request and a document picker follow, and each step rechecks the guard
 * and the session before going on. Progress from the export runtime is mirrored into one reusable
 * snackbar while the view is started.
 */
package com.pellerex.ui.files

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.pellerex.MainActivity
import com.pellerex.R
import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder
import com.pellerex.databinding.FragmentFileListBinding
import com.pellerex.security.VaultSession
import com.pellerex.security.VaultViewGuard
import com.pellerex.ui.export.FileExportPicker
import com.pellerex.ui.export.FileExportRuntime
import com.pellerex.ui.viewer.TextDocument
import kotlinx.coroutines.launch

class FileListFragment : Fragment() {

    /**
     * Backing field for the view binding. It is non-null only from onCreateView until the end of
     * onDestroyView, and reading binding outside that window throws.
     */
    private var _binding: FragmentFileListBinding? = null
    private val binding get() = _binding!!
    private val viewModel: FileListViewModel by viewModels()
    /**
     * Holds only the most recently shown dialog, so the guard lambda and onDestroyView can dismiss
     * it. Each new dialog overwrites the reference.
     */
    private var activeDialog: AlertDialog? = null
    private var errorBar: Snackbar? = null
    private var exportBar: Snackbar? = null
    /**
     * The file to export, paired with the session access captured when the save was confirmed. It
     * is cleared when the picker returns or when any step fails, so one confirmation yields at
     * most one export.
     */
    private var pendingExport: Pair<FileMeta, VaultSession.Access>? = null
    private lateinit var guard: VaultViewGuard

    /**
     * The permission result is ignored, so the picker opens whether or not notifications were
     * granted. Posting to the root view defers the picker until after this callback returns, and
     * nothing is posted once the view is gone.
     */
    private val exportPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        (activity as? MainActivity)?.childActivityPending = false
        _binding?.root?.post {
            launchExportPicker()
        }
    }

    // The chosen destination is discarded if the vault session changed while the picker was open.
    private val exportPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        (activity as? MainActivity)?.childActivityPending = false
        val request = pendingExport
        pendingExport = null
        // The request was cleared just above, so a later result cannot reuse it. A cancelled
        // picker, or one that returns no data uri, ends here with nothing to discard.
        val uri = result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK } ?: return@registerForActivityResult
        val appContext = context?.applicationContext ?: return@registerForActivityResult
        // All four must hold: a request was recorded, its session access is still current, the
        // view still exists and the guard is valid. Otherwise the chosen uri is passed to discard
        // and the user is asked to unlock again.
        if (request != null && VaultSession.isCurrent(request.second) && _binding != null && guard.isValid) {
            try {
                // If starting throws, the uri is discarded as well and the exception message, or a
                // fallback text, is shown.
                FileExportRuntime.start(appContext, uri, request.first, request.second)
            } catch (e: Exception) {
                FileExportRuntime.discard(appContext, uri)
                Toast.makeText(appContext, e.message ?: "无法开始保存", Toast.LENGTH_LONG).show()
            }
        } else {
            FileExportRuntime.discard(appContext, uri)
            Toast.makeText(appContext, "空间已锁定，请重新解锁后保存", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Bundle.getLong returns 0 for a missing key, so only an explicit -1 maps to null. For
     * example, the upload button writes folderId ?: -1L, so a null id goes out as -1 and reads
     * back as null.
     */
    private val folderId: Long?
        get() = arguments?.getLong("folderId")?.takeIf { it != -1L }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFileListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lambda given to the guard tears down all vault-dependent UI state: the dialog, both
        // snackbars, queued export and move requests, and the list adapter, so no entries stay
        // bound to the grid.
        guard = VaultViewGuard(this) {
            activeDialog?.dismiss()
            errorBar?.dismiss()
            exportBar?.dismiss()
            pendingExport = null
            activeDialog = null
            pendingMoveFile = null
            pendingMoveFolder = null
            _binding?.recyclerView?.adapter = null
        }
        // When the guard is already invalid, setup stops here. No export collector, adapter,
        // observers, initial load or button listeners are installed.
        if (!guard.isValid) return
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection restarts each time the view reaches STARTED and is cancelled when it
            // stops, so progress is rendered only while the view is visible.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                FileExportRuntime.progress.collect { progress ->
                    val access = VaultSession.current()
                    // Progress is shown only when it belongs to the session that is current now. A
                    // null value, no current session, or another session's export dismisses and
                    // drops the snackbar.
                    if (guard.isValid && progress != null && access != null && progress.owner.matches(access)) {
                        // One snackbar is created lazily and reused, so successive updates change
                        // its text instead of stacking new bars.
                        val bar = exportBar ?: Snackbar.make(binding.root, progress.message, Snackbar.LENGTH_INDEFINITE).also {
                            exportBar = it
                        }
                        bar.setText(progress.message)
                        // A running export keeps the bar up indefinitely, with a cancel action
                        // bound to that export's id. A finished one times out after the long
                        // duration and loses the action.
                        bar.duration = if (progress.running) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
                        if (progress.running) {
                            bar.setAction("取消") { FileExportRuntime.cancel(progress.id) }
                        } else {
                            bar.setAction(null, null)
                        }
                        if (!bar.isShown) bar.show()
                    } else {
                        exportBar?.dismiss()
                        exportBar = null
                    }
                }
            }
        }

        val adapter = FileAdapter(
            onFileClick = ::openFile,
            onFileLongClick = ::showFileActions,
            onFolderClick = ::openFolder,
            onFolderLongClick = ::showFolderActions
        )
        binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.recyclerView.adapter = adapter

        // Each observer rebuilds the whole list from its own new value plus the other stream's
        // latest value. It uses an empty list when that stream has not emitted yet, so whichever
        // arrives first is shown alone.
        viewModel.folders.observe(viewLifecycleOwner) { folders ->
            adapter.submitList(buildList(folders, viewModel.files.value.orEmpty()))
        }
        viewModel.files.observe(viewLifecycleOwner) { files ->
            adapter.submitList(buildList(viewModel.folders.value.orEmpty(), files))
        }
        viewModel.allFolders.observe(viewLifecycleOwner) { folders ->
            if (!guard.isValid) return@observe
            // Each pending move is cleared before its dialog opens, so a later allFolders emission
            // does not reopen it. The action menus set only one of the two at a time.
            pendingMoveFile?.also {
                pendingMoveFile = null
                showMoveFileDialog(it, folders)
            }
            pendingMoveFolder?.also {
                pendingMoveFolder = null
                showMoveFolderDialog(it, folders)
            }
        }
        // An error drops any pending move, so a failed folder load does not leave a request to
        // fire later. It also replaces any earlier error bar, and clearError keeps the same
        // message from being delivered again when the observer reattaches.
        viewModel.error.observe(viewLifecycleOwner) { message ->
            if (message == null || !guard.isValid) return@observe
            pendingMoveFile = null
            pendingMoveFolder = null
            errorBar?.dismiss()
            errorBar = Snackbar.make(binding.root, message, Snackbar.LENGTH_INDEFINITE).setAction("刷新") {
                // The refresh action reloads the current folder only if the guard is still valid
                // when it is tapped.
                if (guard.isValid) viewModel.load(folderId)
            }.also { it.show() }
            viewModel.clearError()
        }

        viewModel.load(folderId)

        binding.fabUpload.setOnClickListener {
            // When ensureVaultUnlocked returns false, the click stops here without navigating.
            if (!(requireActivity() as MainActivity).ensureVaultUnlocked()) {
                return@setOnClickListener
            }
            val bundle = Bundle().apply {
                putLong("folderId", folderId ?: -1L)
            }
            findNavController().navigate(R.id.action_files_to_upload, bundle)
        }

        binding.fabNewFolder.setOnClickListener {
            showCreateFolderDialog()
        }
    }

    /**
     * Folders always come first. For example, two folders and three files give five items, with
     * the folders at positions 0 and 1.
     */
    private fun buildList(folders: List<Folder>, files: List<FileMeta>): List<FileListItem> {
        return folders.map { FileListItem.FolderEntry(it) } + files.map { FileListItem.FileEntry(it) }
    }

    private fun openFile(file: FileMeta) {
        if (!guard.isValid) return
        val bundle = Bundle().apply {
            putLong("fileId", file.id)
            putLong("fileSize", file.size)
            putString("fileCreatedAt", file.createdAt)
            putString("fileName", file.name)
            putInt("rotationDegrees", file.rotationDegrees)
        }
        when {
            // The order of checks picks the viewer. The text check runs before the mime-type
            // prefixes, so a file TextDocument supports opens as text even if its type starts with
            // video or image. A file matching none of the three is not opened.
            TextDocument.supports(file.name, file.mimeType) -> {
                findNavController().navigate(R.id.action_files_to_text, bundle)
            }
            file.mimeType?.startsWith("video") == true -> {
                findNavController().navigate(R.id.action_files_to_video, bundle)
            }
            file.mimeType?.startsWith("image") == true -> {
                findNavController().navigate(R.id.action_files_to_image, bundle)
            }
        }
    }

    private fun openFolder(folder: Folder) {
        if (!guard.isValid) return
        val bundle = Bundle().apply { putLong("folderId", folder.id) }
        findNavController().navigate(R.id.action_files_to_folder, bundle)
    }

    /**
     * Menu positions map to actions by index, so reordering the labels means reordering the when
     * branches. Move is indirect: it records the file, clears any pending folder move and requests
     * all folders, and the allFolders observer then opens the dialog.
     */
    private fun showFileActions(file: FileMeta) {
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle(file.name)
            .setItems(arrayOf("重命名", "移动到…", "保存到本地", "删除")) { _, which ->
                when (which) {
                    0 -> showRenameFileDialog(file)
                    1 -> {
                        pendingMoveFolder = null
                        pendingMoveFile = file
                        viewModel.loadAllFolders()
                    }
                    2 -> confirmSaveFile(file)
                    3 -> confirmDeleteFile(file)
                }
            }
            .show()
    }

    /**
     * Works like the file menu but offers only rename and move, using the same pending-move
     * handoff to the allFolders observer.
     */
    private fun showFolderActions(folder: Folder) {
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle(folder.name)
            .setItems(arrayOf("重命名", "移动到…")) { _, which ->
                when (which) {
                    0 -> showRenameFolderDialog(folder)
                    1 -> {
                        pendingMoveFile = null
                        pendingMoveFolder = folder
                        viewModel.loadAllFolders()
                    }
                }
            }
            .show()
    }

    /**
     * Only one export runs at a time. While the runtime reports busy, the confirmation dialog is
     * not shown.
     */
    private fun confirmSaveFile(file: FileMeta) {
        if (!guard.isValid) return
        if (FileExportRuntime.isBusy) {
            Toast.makeText(requireContext(), "请等待当前保存完成或取消后重试", Toast.LENGTH_LONG).show()
            return
        }
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle("保存到本地")
            .setMessage("本地副本为明文，不再受秘界 PIN 保护。保存原文件，不包含预览旋转；云端文件不会删除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("选择保存位置") { _, _ ->
                if (!guard.isValid) return@setPositiveButton
                // The session access is captured at confirmation so that later steps can tell
                // whether the session has changed in the meantime.
                pendingExport = file to VaultSession.requireCurrent()
                // On API 33 and later, notification permission is requested first when it is
                // missing. Otherwise the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    (requireActivity() as MainActivity).childActivityPending = true
                    // If the permission window cannot be launched, the pending flag and the
                    // request are reset, so no stale export remains.
                    try {
                        exportPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } catch (_: Exception) {
                        (activity as? MainActivity)?.childActivityPending = false
                        pendingExport = null
                        Toast.makeText(requireContext(), "无法打开权限窗口，请重试", Toast.LENGTH_LONG).show()
                    }
                } else {
                    launchExportPicker()
                }
            }
            .show()
    }

    private fun launchExportPicker() {
        // Without a recorded request there is nothing to do. A request whose session, view or
        // guard is no longer valid is dropped here, before any picker opens.
        val request = pendingExport ?: return
        if (_binding == null || !guard.isValid || !VaultSession.isCurrent(request.second)) {
            pendingExport = null
            return
        }
        val intent = FileExportPicker.intent(request.first)
        (requireActivity() as MainActivity).childActivityPending = true
        try {
            exportPicker.launch(intent)
        } catch (_: Exception) {
            (activity as? MainActivity)?.childActivityPending = false
            pendingExport = null
            Toast.makeText(requireContext(), "无法打开保存位置，请重试", Toast.LENGTH_LONG).show()
        }
    }

    private var pendingMoveFolder: Folder? = null
    private var pendingMoveFile: FileMeta? = null

    private fun showRenameFileDialog(file: FileMeta) {
        showNameDialog("重命名文件", file.name) { newName ->
            viewModel.renameFile(file.id, newName, folderId)
        }
    }

    private fun showRenameFolderDialog(folder: Folder) {
        showNameDialog("重命名文件夹", folder.name) { newName ->
            viewModel.renameFolder(folder.id, newName, folderId)
        }
    }

    /**
     * The initial name is preselected. Input is trimmed, and a blank result shows a toast instead
     * of calling onConfirm.
     */
    private fun showNameDialog(title: String, initialName: String, onConfirm: (String) -> Unit) {
        val editText = EditText(requireContext()).apply {
            setText(initialName)
            selectAll()
            setPadding(48, 24, 48, 24)
        }
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(editText)
            .setPositiveButton("确认") { _, _ ->
                val name = editText.text.toString().trim()
                if (name.isNotEmpty()) {
                    onConfirm(name)
                } else {
                    Toast.makeText(requireContext(), "名称不能为空", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Unlike the folder move, no target is filtered out here, and the dialog opens even when the
     * list is empty.
     */
    private fun showMoveFileDialog(file: FileMeta, folders: List<Folder>) {
        val options = folderMoveTargets(folders)
        val labels = options.map { it.label }.toTypedArray()
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle("移动到")
            .setItems(labels) { _, which ->
                viewModel.moveFile(file.id, options[which].id, folderId)
            }
            .show()
    }

    private fun showMoveFolderDialog(folder: Folder, folders: List<Folder>) {
        // The folder's current parent is removed from the targets, since moving there would change
        // nothing. If no target remains, a toast replaces the dialog.
        val options = folderMoveTargets(folders, folder.id)
            .filter { it.id != folder.parentId }
        if (options.isEmpty()) {
            Toast.makeText(requireContext(), "没有可移动的目标文件夹", Toast.LENGTH_SHORT).show()
            return
        }
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle("移动到")
            .setItems(options.map { it.label }.toTypedArray()) { _, which ->
                viewModel.moveFolder(folder.id, options[which].id, folderId)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmDeleteFile(file: FileMeta) {
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle("删除文件")
            .setMessage("确定删除「${file.name}」吗？")
            .setPositiveButton("删除") { _, _ ->
                viewModel.deleteFile(file.id, folderId)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * A blank or whitespace-only name is ignored silently, unlike the rename dialog, which shows a
     * toast.
     */
    private fun showCreateFolderDialog() {
        val editText = EditText(requireContext()).apply {
            hint = "文件夹名称"
            setPadding(48, 24, 48, 24)
        }
        activeDialog = AlertDialog.Builder(requireContext())
            .setTitle("新建文件夹")
            .setView(editText)
            .setPositiveButton("创建") { _, _ ->
                val name = editText.text.toString().trim()
                if (name.isNotEmpty()) {
                    viewModel.createFolder(name, folderId)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Every dialog, snackbar and pending request is released before the view goes away. The
     * binding is nulled last, after super, so nothing that reads it during teardown fails.
     */
    override fun onDestroyView() {
        exportBar?.dismiss()
        exportBar = null
        pendingExport = null
        errorBar?.dismiss()
        errorBar = null
        activeDialog?.dismiss()
        activeDialog = null
        pendingMoveFolder = null
        pendingMoveFile = null
        super.onDestroyView()
        _binding = null
    }
}
