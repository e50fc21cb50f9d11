/*
 * Builds PellerexDataSource instances for one video, handing each the session access captured once
 * when the factory was created.
 */
package com.pellerex.ui.viewer

import androidx.media3.datasource.DataSource
import com.pellerex.security.VaultSession

class PellerexDataSourceFactory(
    private val fileId: Long,
    private val size: Long,
    private val createdAt: String
) : DataSource.Factory {
    private val access = VaultSession.current()
    override fun createDataSource() = PellerexDataSource(fileId, size, createdAt, access)
}
