/*
 * Displays a web page inside the fragment: onCreateView inflates the binding, onViewCreated fills
 * the title, wires the back and reload buttons, sets up the WebView with JavaScript and a progress
 * listener, then loads the url argument. onDestroyView tears the WebView down before dropping the
 * binding.
 */
package com.pellerex.ui.news

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.pellerex.databinding.FragmentNewsWebBinding

/** Shows one article: the "url" argument loads in the WebView, "title" heads the page. */
class NewsWebFragment : Fragment() {
    private var _binding: FragmentNewsWebBinding? = null
    /**
     * Throws once _binding is null, so use it only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentNewsWebBinding.inflate(inflater, container, false).also { _binding = it }.root

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.title.text = arguments?.getString("title").orEmpty()
        binding.backButton.setOnClickListener { findNavController().popBackStack() }
        binding.reloadButton.setOnClickListener { binding.webView.reload() }
        binding.webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress can arrive after onDestroyView has nulled the binding; the null checks
                // make such late calls do nothing. The bar hides when progress reaches 100.
                _binding?.progressBar?.progress = newProgress
                _binding?.progressBar?.isVisible = newProgress < 100
            }
        }
        // With no url argument nothing loads and the page stays blank.
        arguments?.getString("url")?.let { binding.webView.loadUrl(it) }
    }

    override fun onDestroyView() {
        // The WebView is destroyed while the binding is still set, because binding throws once
        // _binding is null.
        binding.webView.destroy()
        super.onDestroyView()
        _binding = null
    }
}
