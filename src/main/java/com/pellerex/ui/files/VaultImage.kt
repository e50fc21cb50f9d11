/*
 * Snapshots the vault access, key generation and account token when the model is built, so a later
 * change of session or key gives a different cacheKey and fails the load-time checks.
 */
package com.pellerex.ui.files

import com.pellerex.data.api.ApiClient
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession

/** 一个图片 fileId，加上读取通路世代——换密钥/关闭后旧条目永不命中。 */
data class VaultImage(
    val fileId: Long,
    val access: VaultSession.Access? = VaultSession.current(),
    val generation: Long = KekManager.currentGeneration(),
    val accountToken: String? = ApiClient.accessToken,
) {
    /**
     * A null access shows up as "null" in each access field.
     */
    internal val cacheKey: String
        get() = "${access?.server}|${access?.userId}|${access?.spaceId}|${access?.generation}|$generation|$fileId"

    /** 不输出任何字段，避免日志中出现通路信息。 */
    override fun toString(): String = "VaultImage"
}
