/*
 * Lets the user pick a file, choose a mode and drive an upload through UploadViewModel, turning
 * each UploadState into button, progress-bar and text updates. Every click handler, result
 * callback and render first checks ViewerSession.valid(); when it fails, the screen is cleared or
 * left instead. The view model is fetched from UploadRuntime.access when the view is created, then
 * fetched again with true before a file is selected or an upload is started, replacing the field.
 * Before launching the permission dialog or the file picker, MainActivity.childActivityPending is
 * set to true; each result callback resets it to false.
 */
package com.pellerex.ui.upload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.pellerex.MainActivity
import com.pellerex.R
import com.pellerex.databinding.FragmentUploadBinding
import com.pellerex.ui.viewer.ViewerSession
import java.util.Locale
import kotlinx.coroutines.launch

class UploadFragment : Fragment() {

    private var _binding: FragmentUploadBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws if it is read outside that
     * window.
     */
    private val binding get() = _binding!!
    private val session = ViewerSession()
    private lateinit var viewModel: UploadViewModel
    /**
     * The grant result is ignored, and the pending flag is reset whether or not the permission was
     * granted.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        (activity as? MainActivity)?.childActivityPending = false
        // 通知权限拒绝不阻塞上传流程。
    }

    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        (activity as? MainActivity)?.childActivityPending = false
        // The result can arrive after the view is gone or the session has ended, so _binding is
        // checked before binding is touched.
        if (!session.valid() || _binding == null || result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val uri = result.data?.data ?: return@registerForActivityResult
        val uploadInputStore = UploadInputStore(requireContext())
        // A -1 from getLong, which is also what an absent key gives, becomes a null folderId.
        val folderId = arguments?.getLong("folderId", -1L)?.takeIf { it != -1L }
        // Each newly picked file starts in standard mode.
        binding.modeGroup.check(R.id.modeStandard)
        try {
            viewModel = UploadRuntime.access(requireContext(), true)
            // prepare is passed as a lambda, so the view model decides when the uri is read.
            viewModel.select({ uploadInputStore.prepare(uri) }, folderId)
        } catch (exception: Exception) {
            Toast.makeText(requireContext(), exception.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentUploadBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // popBackStack with false keeps newsFragment on the stack and removes only what sits above
        // it; none of the setup below runs.
        if (!session.valid()) {
            // 会话失效时退回资讯页。
            findNavController().popBackStack(R.id.newsFragment, false)
            return
        }
        try {
            // Later code assumes viewModel is initialized, so a failure here leaves the screen.
            viewModel = UploadRuntime.access(requireContext())
        } catch (exception: Exception) {
            Toast.makeText(requireContext(), exception.message, Toast.LENGTH_LONG).show()
            findNavController().popBackStack()
            return
        }
        if (UploadRuntime.hasLegacyCheckpoint(requireContext())) {
            Toast.makeText(requireContext(), "旧版上传记录和临时文件已保留，请在原空间重新选择文件开始上传", Toast.LENGTH_LONG).show()
        }
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            (requireActivity() as MainActivity).childActivityPending = true
            // If launch throws, the flag is reset before rethrowing so it does not stay true.
            try { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
            catch (exception: Exception) { (requireActivity() as MainActivity).childActivityPending = false; throw exception }
        }
        binding.btnSelectFile.setOnClickListener { if (!session.valid()) return@setOnClickListener; (requireActivity() as MainActivity).childActivityPending = true; pickFile.launch(Intent(Intent.ACTION_GET_CONTENT).setType("*/*")) }
        binding.btnUpload.setOnClickListener {
            if (!session.valid()) return@setOnClickListener
            try {
                viewModel = UploadRuntime.access(requireContext(), true)
            } catch (exception: Exception) {
                Toast.makeText(requireContext(), exception.message, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // One button, three actions. Ready starts the upload, passing whether standard mode is
            // checked. CompressionFailed uploads the original file, and Paused resumes. Any other
            // state does nothing.
            when (viewModel.state.value) {
                is UploadState.Ready -> viewModel.startUpload(binding.modeGroup.checkedButtonId == R.id.modeStandard)
                is UploadState.CompressionFailed -> viewModel.uploadOriginal()
                is UploadState.Paused -> viewModel.resume()
                else -> Unit
            }
        }
        binding.btnCancel.setOnClickListener { if (!session.valid()) return@setOnClickListener; viewModel.cancel() }

        // The callback is tied to the view lifecycle, so it is removed with the view. Back pops a
        // single entry.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { findNavController().popBackStack() }
        })

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is STARTED and restarts each time it is started
            // again. The session watcher shares the same scope.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                session.watch(this) { clearContent() }
                // collect suspends, so it has to be the last call in the block.
                viewModel.state.collect { render(it) }
            }
        }

    }

    private fun render(state: UploadState) {
        if (!session.valid()) { clearContent(); return }
        // A new file can be chosen only in the Idle or Failed state.
        val canSelect = state is UploadState.Idle || state is UploadState.Failed
        binding.btnUpload.isEnabled = true
        binding.btnSelectFile.isEnabled = canSelect
        binding.modeGroup.isVisible = state is UploadState.Ready
        binding.btnUpload.isVisible = state is UploadState.Ready || state is UploadState.CompressionFailed || state is UploadState.Paused
        binding.btnUpload.text = when (state) {
            is UploadState.CompressionFailed -> "上传原文件"
            is UploadState.Paused -> "继续上传"
            else -> "上传"
        }
        // Cancel shows in every state except Idle, Failed and Complete. It is disabled while a
        // cancel is already in progress.
        binding.btnCancel.isVisible = !canSelect && state !is UploadState.Complete
        binding.btnCancel.isEnabled = state !is UploadState.Cancelling
        // The bar is indeterminate when there is no measurable progress, including Compressing
        // with a null percent.
        binding.progressBar.isIndeterminate =
            state is UploadState.Preparing || state is UploadState.Cancelling ||
            (state is UploadState.Compressing && state.percent == null)
        binding.progressBar.isVisible =
            state is UploadState.Preparing || state is UploadState.Compressing ||
            state is UploadState.Uploading || state is UploadState.Cancelling
        binding.fileName.isVisible = state is UploadState.Ready
        // Clearing the hidden name stops a stale name from reappearing later.
        if (!binding.fileName.isVisible) binding.fileName.text = ""
        binding.progressText.text = when (state) {
            UploadState.Idle -> ""
            UploadState.Preparing -> "正在读取文件…"
            is UploadState.Ready -> {
                binding.fileName.text = state.name
                state.bytes.formatBytes()
            }
            is UploadState.Compressing -> {
                // Compression uses a 0–100 scale, and a null percent shows as 0.
                binding.progressBar.max = 100
                binding.progressBar.progress = state.percent ?: 0
                state.percent?.let { "正在压缩视频 $it%" } ?: "正在准备压缩…"
            }
            is UploadState.CompressionFailed -> "压缩失败：${state.message}"
            is UploadState.Uploading -> {
                // Progress counts chunks, so current 3 of total 10 fills 30%.
                binding.progressBar.max = state.total
                binding.progressBar.progress = state.current
                // When compression made the file smaller, both sizes are shown. For example,
                // 104857600 → 52428800 reads "100.0 MB → 50.0 MB".
                if (state.uploadBytes < state.originalBytes) {
                    "正在上传 ${state.current} / ${state.total} 块\n${state.originalBytes.formatBytes()} → ${state.uploadBytes.formatBytes()}"
                } else {
                    "正在上传 ${state.current} / ${state.total} 块\n${state.uploadBytes.formatBytes()}"
                }
            }
            is UploadState.Complete -> {
                Toast.makeText(requireContext(), "上传完成", Toast.LENGTH_SHORT).show()
                // Completion is acknowledged and the screen is left inside render. The trailing
                // string still becomes progressText.
                viewModel.acknowledgeCompletion()
                findNavController().popBackStack(); "上传完成"
            }
            is UploadState.Failed -> "上传失败：${state.message}"
            is UploadState.Paused -> "上传已暂停：${state.message}"
            UploadState.Cancelling -> "正在取消…"
        }
    }

    /**
     * Divides by 2^20. For example, 1572864 bytes gives "1.5 MB", with the decimal separator taken
     * from the default locale.
     */
    private fun Long.formatBytes(): String = String.format(Locale.getDefault(), "%.1f MB", toDouble() / 1_048_576.0)

    /**
     * Tolerates a null binding, so it can run from onStop or the session watcher. It disables all
     * three buttons, and the next render turns them back on by state.
     */
    private fun clearContent() {
        _binding?.let {
            it.fileName.text = ""
            it.progressText.text = ""
            it.fileName.isVisible = false
            it.modeGroup.isVisible = false
            it.btnSelectFile.isEnabled = false
            it.btnUpload.isEnabled = false
            it.btnCancel.isEnabled = false
        }
    }

    /**
     * Content is hidden while stopped. On restart, repeatOnLifecycle collects the state again and
     * render restores it.
     */
    override fun onStop() {
        clearContent()
        super.onStop()
    }

    /**
     * The binding is dropped after super so the destroyed view is not kept alive.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
