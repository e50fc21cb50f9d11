/*
 * Lists news items, showing each item's title and source and passing the tapped item to onClick.
 * Rows are matched by link, so two items with the same link count as one row, and any changed
 * field rebinds it.
 */
package com.pellerex.ui.news

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pellerex.databinding.ItemNewsBinding

class NewsAdapter(
    private val onClick: (NewsItem) -> Unit
) : ListAdapter<NewsItem, NewsAdapter.Holder>(DIFF) {

    class Holder(val binding: ItemNewsBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemNewsBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.binding.title.text = item.title
        holder.binding.source.text = item.source
        /**
         * The listener captures the item bound at this position, and rebinding a recycled holder
         * replaces it.
         */
        holder.binding.root.setOnClickListener { onClick(item) }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<NewsItem>() {
            override fun areItemsTheSame(old: NewsItem, new: NewsItem) = old.link == new.link
            override fun areContentsTheSame(old: NewsItem, new: NewsItem) = old == new
        }
    }
}
