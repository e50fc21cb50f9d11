/*
 * Ties an export to a server, user and space, and matches needs all three to equal the access.
 */
package com.pellerex.ui.export

import com.pellerex.security.VaultSession

data class ExportOwner(
    val server: String,
    val userId: Long,
    val spaceId: Long,
) {
    fun matches(access: VaultSession.Access): Boolean =
        server == access.server && userId == access.userId && spaceId == access.spaceId
}
