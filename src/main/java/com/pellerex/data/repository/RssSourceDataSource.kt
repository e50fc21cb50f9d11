/*
 * Declares suspending calls to list, create, delete and mark as default the RSS sources, with an
 * optional name on creation.
 */
package com.pellerex.data.repository

import com.pellerex.data.model.RssSource

interface RssSourceDataSource {
    suspend fun listSources(): List<RssSource>
    suspend fun createSource(url: String, name: String? = null): RssSource
    suspend fun setDefault(sourceId: Long)
    suspend fun deleteSource(sourceId: Long)
}
