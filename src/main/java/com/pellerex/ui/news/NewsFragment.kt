/*
 * Shows a news list from a view model, with RSS source management and a hidden tap trigger on top
 * of it. The view model comes from an inline factory that hands it a lazily built repository, and
 * the source dialogs use that same repository. Observers feed the adapter and the refresh spinner,
 * then a first load runs. Every source change goes through updateRssSource, which runs the
 * repository call and then reloads news with true, the same argument pull-to-refresh passes.
 */
package com.pellerex.ui.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.pellerex.R
import com.pellerex.data.model.RssSource
import com.pellerex.data.repository.RssSourceRepository
import com.pellerex.databinding.FragmentNewsBinding
import com.pellerex.util.TapDetector
import kotlinx.coroutines.launch

class NewsFragment : Fragment() {

    private var _binding: FragmentNewsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because the !! throws while the backing
     * field is null.
     */
    private val binding get() = _binding!!

    /**
     * Built lazily because requireContext throws before the fragment is attached; its first use
     * comes from onViewCreated or a dialog, both after attachment.
     */
    private val rssSourceRepository by lazy {
        RssSourceRepository(requireContext())
    }

    /**
     * The factory ignores modelClass and always returns NewsViewModel, so the unchecked cast holds
     * only for this view model type.
     */
    private val viewModel: NewsViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                NewsViewModel(rssSourceRepository) as T
        }
    }

    // Five taps on the trigger zone within two seconds open the PIN screen
    private val tapDetector = TapDetector(5, 2000L) {
        navigateToPinScreen()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentNewsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.triggerZone.setOnClickListener {
            tapDetector.onTap()
        }

        binding.rssSourceButton.setOnClickListener {
            showRssSourceManager()
        }

        val adapter = NewsAdapter { item ->
            val bundle = Bundle().apply {
                putString("url", item.link)
                putString("title", item.title)
            }
            findNavController().navigate(
                R.id.action_newsFragment_to_newsWebFragment,
                bundle
            )
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        binding.swipeRefresh.setOnRefreshListener {
            viewModel.loadNews(true)
        }

        // Bound to viewLifecycleOwner, so these observers are removed when the view is destroyed,
        // before onDestroyView clears the binding the loading observer writes to.
        viewModel.news.observe(viewLifecycleOwner) { items ->
            adapter.submitList(items)
        }

        viewModel.loading.observe(viewLifecycleOwner) { isLoading ->
            binding.swipeRefresh.isRefreshing = isLoading
        }

        // Relies on loadNews's default argument, unlike the refresh and source-change paths, which
        // pass true.
        viewModel.loadNews()
    }

    private fun navigateToPinScreen() {
        findNavController().navigate(
            R.id.action_newsFragment_to_pinFragment
        )
    }

    private fun showRssSourceManager() {
        // The dialog is built only after listSources returns. The index from setItems maps back
        // into sources because titles was built from it in the same order.
        lifecycleScope.launch {
            val sources = rssSourceRepository.listSources()
            val titles = sources.map { source ->
                if (source.defaultSource) "默认 · ${source.name}" else source.name
            }.toTypedArray()

            AlertDialog.Builder(requireContext())
                .setTitle("RSS 源")
                .setItems(titles) { _, which ->
                    showRssSourceActions(sources[which])
                }
                .setPositiveButton("添加") { _, _ ->
                    showAddRssSourceDialog()
                }
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    private fun showRssSourceActions(source: RssSource) {
        // The default source is offered only deletion. The click handler dispatches on the label
        // text, so these strings must match the when branches exactly.
        val actions = if (source.defaultSource) {
            arrayOf("删除")
        } else {
            arrayOf("设为默认", "删除")
        }

        AlertDialog.Builder(requireContext())
            .setTitle(source.name)
            .setMessage(source.url)
            .setItems(actions) { _, which ->
                when (actions[which]) {
                    "设为默认" -> updateRssSource {
                        rssSourceRepository.setDefault(source.id)
                    }

                    "删除" -> updateRssSource {
                        rssSourceRepository.deleteSource(source.id)
                    }
                }
            }
            .show()
    }

    private fun showAddRssSourceDialog() {
        val input = EditText(requireContext()).apply {
            hint = "https://example.com/feed"
            isSingleLine = true
            setPadding(48, 24, 48, 24)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("添加 RSS 源")
            .setView(input)
            .setPositiveButton("添加") { _, _ ->
                val url = input.text.toString().trim()
                // The text is trimmed first, so input of only spaces gets the toast instead of
                // reaching createSource.
                if (url.isBlank()) {
                    Toast.makeText(requireContext(), "RSS 地址不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    updateRssSource {
                        rssSourceRepository.createSource(url)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The reload runs only after action completes; if action throws, no reload happens.
     */
    private fun updateRssSource(action: suspend () -> Unit) {
        lifecycleScope.launch {
            action()
            viewModel.loadNews(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the destroyed view hierarchy is not kept alive while the
        // fragment instance lives on.
        _binding = null
    }
}
