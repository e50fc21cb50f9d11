/*
 * Builds a paged reader view in code: a file name label, an encoding spinner, a TextPageView and a
 * status line. Choosing an encoding starts a download on an IO thread; the decoded text is then
 * split into pages that fit the view's current size. Taps and size changes on the view call back
 * into turn and paginate. A ViewerSession is watched from onStart to onStop, and whenever it stops
 * being valid, clearContent cancels the load, closes the download and blanks the page.
 */
package com.pellerex.ui.viewer

import android.os.Bundle
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pellerex.R
import com.pellerex.security.KekManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a vault .txt page by page: TextDownload fetches it, TextDocument decodes it in the chosen
 * encoding, TextPages cuts it to the view, and TextPageView turns the pages.
 */
class TextReaderFragment : Fragment() {
    private val args by lazy { TextReaderFragmentArgs.fromBundle(requireArguments()) }
    private val session = ViewerSession()
    private var sessionJob: Job? = null
    private var loadJob: Job? = null
    private var download: TextDownload? = null
    private var text: String? = null
    private var pages: List<String> = emptyList()
    /**
     * Zero-based index of the page shown; reset to 0 for each new text and clamped after every
     * repagination.
     */
    private var index = 0
    private var status: TextView? = null
    private var pageView: TextPageView? = null
    private val paint by lazy {
        TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            // 18 scaled pixels, so the reader text follows the system font size setting.
            textSize = 18 * resources.displayMetrics.scaledDensity
            color = ContextCompat.getColor(requireContext(), R.color.vault_text)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val encodings = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, ENCODINGS)
        }
        status = TextView(context).apply { setTextColor(ContextCompat.getColor(context, R.color.vault_subtext)) }
        pageView = TextPageView(context).apply {
            // The view reports page turns and size changes back into this fragment's turn and
            // paginate.
            onTurn = ::turn
            onResize = ::paginate
        }
        encodings.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) =
                load(ENCODINGS[position])
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.vault_bg))
            setPadding(24, 24, 24, 24)
            addView(TextView(context).apply {
                text = args.fileName
                setTextColor(ContextCompat.getColor(context, R.color.vault_text))
            })
            addView(encodings)
            // -1 is MATCH_PARENT; a zero height with weight 1 gives the page view all the space
            // left between the spinner and the status line.
            addView(pageView, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(status)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs in the view lifecycle scope and is cancelled in onStop, so session changes are only
        // watched while the fragment is started.
        sessionJob = session.watch(viewLifecycleOwner.lifecycleScope, ::clearContent)
        if (!session.valid()) clearContent()
    }

    private fun load(encoding: String) {
        // Without a valid session no download starts, and the screen is cleared instead.
        if (!session.valid()) return clearContent()
        loadJob?.cancel()
        // The earlier download is closed before the new one replaces it, so switching encodings
        // does not leave the old one open.
        download?.close()
        val current = TextDownload(args.fileId, args.fileSize, session.generation, session.server, access = session.access)
        download = current
        status?.text = "正在加载…"
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                text = withContext(Dispatchers.IO) { current.load(encoding) }
                index = 0
                paginate()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job is not reported as a read failure by the
                // generic handler below.
                throw e
            } catch (e: Exception) {
                text = null
                pageView?.clear()
                status?.text = e.message ?: "读取失败，请切换编码或重试"
            } finally {
                // Closed in every outcome; clearContent may already have closed it.
                current.close()
            }
        }
    }

    private fun paginate() {
        val view = pageView ?: return
        val content = text ?: return
        // Before the first layout the view has no size; onResize calls paginate again once it has
        // one.
        if (view.width <= 0 || view.height <= 0) return
        pages = TextPages.split(content, paint, view.width, view.height)
        // TextPages.split returns at least one page for any text, so lastIndex is never negative
        // here. For example, index 6 on a text that now splits into 5 pages becomes 4.
        index = index.coerceIn(0, pages.lastIndex)
        show()
    }

    private fun turn(step: Int) {
        // pages is empty after clearContent, and an invalid session also blocks turning.
        if (pages.isEmpty() || !session.valid()) return
        index = (index + step).coerceIn(0, pages.lastIndex)
        show()
    }

    private fun show() {
        pageView?.display(pages[index], paint)
        status?.text = "${index + 1} / ${pages.size}"
    }

    private fun clearContent() {
        loadJob?.cancel()
        download?.close()
        text = null
        pages = emptyList()
        pageView?.clear()
        // The status is blank while the key is available; otherwise it asks the user to unlock
        // first.
        status?.text = if (KekManager.isAvailable()) "" else "请先解锁秘界"
    }

    override fun onStop() {
        sessionJob?.cancel(); sessionJob = null
        super.onStop()
    }

    override fun onDestroyView() {
        // Cancels the load and closes the download before the views are dropped.
        clearContent()
        pageView = null
        status = null
        super.onDestroyView()
    }

    private companion object {
        val ENCODINGS = listOf("自动", "UTF-8", "GB18030", "Big5", "UTF-16")
    }
}
