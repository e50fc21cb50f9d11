package com.pellerex.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.pellerex.R
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.data.repository.AuthRepository
import com.pellerex.databinding.FragmentSettingsBinding
import com.pellerex.playback.PlaybackCache
import com.pellerex.security.VaultViewGuard

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {
    /**
     * Holds the view binding only between onCreateView and onDestroyView, so the fragment does not
     * keep a destroyed view alive.
     */
    private var _binding: FragmentSettingsBinding? = null
    /**
     * checkNotNull throws IllegalStateException if this is read before onCreateView or after
     * onDestroyView has nulled the binding.
     */
    private val binding get() = checkNotNull(_binding)

    private val authRepo = AuthRepository()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the guard's isValid is false, setup stops here: no cache figure is loaded and
        // neither button gets a listener.
        if (!VaultViewGuard(this) {}.isValid) return

        refreshCacheUsage()

        binding.btnClearCache.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("清空播放缓存？")
                .setMessage("不会删除已上传的文件。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空") { _, _ ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        // The button stays disabled while clearing, so repeated taps cannot start
                        // overlapping clears.
                        binding.btnClearCache.isEnabled = false
                        try {
                            PlaybackCache.clear()
                            refreshCacheUsage()
                        } catch (cause: CancellationException) {
                            // Rethrown so that cancelling the view's scope is not reported by the
                            // catch below as a failed clear.
                            throw cause
                        } catch (_: Exception) {
                            Toast.makeText(
                                requireContext(),
                                "缓存清理失败，请重试",
                                Toast.LENGTH_SHORT,
                            ).show()
                        } finally {
                            // Uses safe calls because this finally block also runs on
                            // cancellation, after onDestroyView may already have nulled the
                            // binding.
                            _binding?.btnClearCache?.isEnabled = true
                        }
                    }
                }
                .show()
        }

        binding.btnLogout.setOnClickListener {
            // Order matters: log out through the repository, then clear the stored session, then
            // pop back to newsFragment while keeping that entry on the stack.
            authRepo.logout()
            AuthSessionStore.from(requireContext()).clear()
            findNavController().popBackStack(R.id.newsFragment, false)
        }
    }

    private fun refreshCacheUsage() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val used = PlaybackCache.bytesUsed()
                // Converts bytes to MB by dividing by 1,048,576. For example, 52,428,800 bytes
                // gives "50.0 MB / 1 GB", and the default locale chooses the decimal separator.
                binding.cacheUsage.text = String.format(
                    Locale.getDefault(),
                    "%.1f MB / 1 GB",
                    used / 1_048_576.0,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Shows fallback text, and the safe call keeps this from throwing if the binding
                // is already gone.
                _binding?.cacheUsage?.text = "缓存暂不可用 / 1 GB"
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
