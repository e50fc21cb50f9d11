/*
 * Shows one vault image and lets the user rotate it clockwise in 90-degree steps, saving each
 * angle through FileRepository. The view binding exists from onCreateView to onDestroyView.
 * onStart watches the ViewerSession, passing clearContent as the callback, and loads the image
 * through Glide with disk and memory caching turned off. onStop cancels that watch and empties the
 * view. Each path that shows content or reacts to a finished save first checks session.valid(), so
 * an invalid session leaves the image empty and the rotate button disabled.
 */
package com.pellerex.ui.viewer

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pellerex.data.repository.FileRepository
import com.pellerex.databinding.FragmentImageViewerBinding
import com.pellerex.ui.files.VaultImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImageViewerFragment : Fragment() {
    private var _binding: FragmentImageViewerBinding? = null
    private val binding get() = _binding!!
    /**
     * Read lazily from the arguments. It throws IllegalStateException when the fragment has no
     * arguments bundle, and a missing key reads as 0.
     */
    private val fileId: Long by lazy { checkNotNull(arguments) { "缺少 fileId" }.getLong("fileId") }
    private val fileRepository = FileRepository()
    private val session = ViewerSession()
    private var sessionJob: Job? = null
    private var rotationDegrees = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = FragmentImageViewerBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or key gives 0. rotateRight writes each saved angle back into the
        // arguments, so a recreated view starts at that angle.
        rotationDegrees = arguments?.getInt("rotationDegrees") ?: 0
        applyRotation()
        binding.rotateButton.setOnClickListener { rotateRight() }
    }

    override fun onStart() {
        super.onStart()
        sessionJob = session.watch(viewLifecycleOwner.lifecycleScope, ::clearContent)
        // The watch starts before this check, so a session that ends later still clears the view.
        // If the session is already invalid, the view is cleared and nothing is loaded.
        if (!session.valid()) return clearContent()
        binding.rotateButton.isEnabled = true
        Glide.with(this)
            .load(VaultImage(fileId, session.access, session.generation))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            // Once the session is no longer valid, consume the result so nothing is shown
            .listener(object : RequestListener<Drawable> {
                // Returning true tells Glide the result is handled, so the target is not updated.
                // While the session stays valid, both callbacks return false and Glide shows the
                // drawable or the error as usual.
                override fun onLoadFailed(
                    error: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirst: Boolean
                ) = !session.valid()

                override fun onResourceReady(
                    drawable: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    source: DataSource,
                    isFirst: Boolean
                ) = !session.valid()
            }).into(binding.imageView)
    }

    private fun applyRotation() { binding.imageView.rotation = rotationDegrees.toFloat() }

    private fun rotateRight() {
        if (!session.valid()) return
        // Wraps around a full turn: 270 becomes (270 + 90) % 360 = 0.
        val nextRotation = (rotationDegrees + 90) % 360
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { fileRepository.updateFileRotation(fileId, nextRotation) }
                .onSuccess {
                    // The saved angle goes into the arguments, which a recreated view reads.
                    arguments?.putInt("rotationDegrees", nextRotation)
                    // The view may have been destroyed, or the session may have ended, while the
                    // save was running.
                    if (session.valid() && _binding != null) {
                        rotationDegrees = nextRotation
                        applyRotation()
                    }
                }
                .onFailure {
                    // Rethrown so that coroutine cancellation is not reported as a failed save.
                    if (it is CancellationException) throw it
                    if (isAdded && session.valid()) Toast.makeText(
                        requireContext(),
                        "旋转保存失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
        }
    }

    fun clearContent() {
        val currentBinding = _binding ?: return
        Glide.with(this).clear(currentBinding.imageView)
        currentBinding.imageView.setImageDrawable(null)
        currentBinding.rotateButton.isEnabled = false
    }

    override fun onStop() {
        sessionJob?.cancel(); sessionJob = null
        clearContent()
        super.onStop()
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
