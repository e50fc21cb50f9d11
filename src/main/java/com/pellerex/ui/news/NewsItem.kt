package com.pellerex.ui.news

/**
 * One entry of a feed: its title, the article link, and the source name the list shows.
 */
data class NewsItem(
    val title: String,
    val link: String,
    val source: String
)
