/*
 * Plays one file full-screen with ExoPlayer, reading it through a progressive media source built
 * from the fileId, fileSize and fileCreatedAt arguments. onStart builds the player and starts
 * watching the session. onStop cancels that watch and calls clearContent, which releases the
 * player and hides the view. The rotation angle lives both in a field and in the arguments bundle.
 * applyRotation sets the surface rotation and then posts a scale computed by
 * VideoRotationTransform; it runs on view creation, on each video size change and after a
 * successful save. Async callbacks check session.valid() and _binding before they touch views.
 */
package com.pellerex.ui.viewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.pellerex.data.repository.FileRepository
import com.pellerex.databinding.FragmentVideoPlayerBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 全屏视频播放页：画面按参数 rotationDegrees 旋转显示，
 * 顺时针旋转按钮保存新角度成功后即时旋转画面。
 */
class VideoPlayerFragment : Fragment() {

    /**
     * Lazy read: it throws IllegalStateException when arguments are absent, and Bundle.getLong
     * yields 0 if the key is missing.
     */
    private val fileId: Long by lazy { checkNotNull(arguments) { "缺少 fileId" }.getLong("fileId") }
    private val fileRepository = FileRepository()
    private val session = ViewerSession()
    private var sessionJob: Job? = null

    private var _binding: FragmentVideoPlayerBinding? = null
    /**
     * Throws outside the onCreateView to onDestroyView window, so async callbacks test _binding
     * instead.
     */
    private val binding get() = _binding!!
    /**
     * Non-null only from a successful onStart until clearContent releases it.
     */
    private var player: ExoPlayer? = null

    /** 当前显示旋转角度，由参数 rotationDegrees 初始化，旋转保存成功后与该参数一同更新。 */
    private var rotationDegrees: Int = 0

    /**
     * A single instance is kept so clearContent can remove the same listener it added.
     */
    private val playerListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // 会话失效或视图已销毁时不再访问 binding
            if (!session.valid() || _binding == null) return
            // Surface dimensions change with the video size, so the scale is recomputed; this also
            // retries when videoSurfaceView was null earlier.
            applyRotation()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentVideoPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rotation is read from the arguments on every view creation; rotateRight writes a saved
        // rotation back into them.
        rotationDegrees = arguments?.getInt("rotationDegrees") ?: 0
        applyRotation()
        binding.rotateButton.setOnClickListener { rotateRight() }
    }

    override fun onStart() {
        super.onStart()
        // The lambda passed to watch calls clearContent, and the returned job is cancelled in
        // onStop; it is started before the validity check.
        sessionJob = session.watch(viewLifecycleOwner.lifecycleScope) { clearContent() }
        if (!session.valid()) {
            clearContent()
            return
        }
        // Undoes a previous clearContent, which left the view invisible and the button disabled.
        binding.playerView.visibility = View.VISIBLE
        binding.rotateButton.isEnabled = true

        // Missing size or creation-time arguments fall back to 0L and an empty string.
        val dataSourceFactory = PellerexDataSourceFactory(
            fileId,
            arguments?.getLong("fileSize") ?: 0L,
            arguments?.getString("fileCreatedAt") ?: "",
        )
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri("pellerex://files/$fileId"))

        // A fresh player is built on every start because onStop releases the previous one.
        val newPlayer = ExoPlayer.Builder(requireContext()).build()
        binding.playerView.player = newPlayer
        // The listener is attached before prepare so the first size report reaches applyRotation.
        newPlayer.addListener(playerListener)
        newPlayer.setMediaSource(mediaSource)
        newPlayer.prepare()
        newPlayer.playWhenReady = true
        player = newPlayer
    }

    /** 按 rotationDegrees 旋转视频画面，并按容器与表面尺寸重算缩放。 */
    private fun applyRotation() {
        val playerView = binding.playerView
        // 表面尚未创建时直接返回，等待后续视频尺寸通知
        val surfaceView = playerView.videoSurfaceView ?: return
        // Folds any angle into 0..359, e.g. -90 becomes ((-90 + 360) % 360) = 270 and 450 becomes
        // 90.
        val normalized = ((rotationDegrees % 360) + 360) % 360
        surfaceView.rotation = normalized.toFloat()
        // 布局完成后再取尺寸计算缩放
        surfaceView.post {
            // The posted block may run after the view is destroyed or the session has ended.
            if (!session.valid() || _binding == null) return@post
            val scale = VideoRotationTransform.fitScale(
                containerWidth = playerView.width,
                containerHeight = playerView.height,
                surfaceWidth = surfaceView.width,
                surfaceHeight = surfaceView.height,
                rotationDegrees = normalized,
            )
            // The same factor on both axes keeps the aspect ratio.
            surfaceView.scaleX = scale
            surfaceView.scaleY = scale
        }
    }

    /** 顺时针旋转 90°：保存成功后再更新本地显示。 */
    private fun rotateRight() {
        if (!session.valid()) return
        // For example, 270 wraps to 0.
        val newRotation = (rotationDegrees + 90) % 360
        // This runs in the view lifecycle scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { fileRepository.updateFileRotation(fileId, newRotation) }
                .onSuccess {
                    // The arguments are written even if the view is gone, so the next
                    // onViewCreated shows the saved angle.
                    arguments?.putInt("rotationDegrees", newRotation)
                    if (session.valid() && _binding != null) {
                        rotationDegrees = newRotation
                        applyRotation()
                    }
                }
                .onFailure {
                    // runCatching also catches cancellation, so it is rethrown to keep the
                    // coroutine cancelling rather than showing a toast.
                    if (it is CancellationException) throw it
                    // isAdded guards requireContext, which throws once the fragment is detached.
                    if (isAdded && session.valid()) {
                        Toast.makeText(requireContext(), "旋转保存失败", Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    override fun onStop() {
        // Stops the session watch before clearing, so its callback cannot fire after stop.
        sessionJob?.cancel()
        sessionJob = null
        clearContent()
        super.onStop()
    }

    /** 失效清屏：释放播放器、撤掉画面并禁用旋转按钮。 */
    private fun clearContent() {
        // The listener is removed before release so no size callback reaches a released player.
        player?.removeListener(playerListener)
        player?.release()
        player = null
        // Binding may already be null if the watch callback fires after the view is destroyed;
        // INVISIBLE keeps the layout space.
        _binding?.let {
            it.playerView.player = null
            it.playerView.visibility = View.INVISIBLE
            it.rotateButton.isEnabled = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the binding getter throws; the callbacks check _binding first.
        _binding = null
    }
}
