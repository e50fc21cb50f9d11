/*
 * Plugs VaultImage models into Glide: each request gets load data keyed by the model's cacheKey
 * and a fetcher wrapping one VaultImageSource. Glide calls loadData to obtain the stream, then
 * cleanup or cancel, and both of these close the same source.
 */
package com.pellerex.ui.files

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream

/**
 * 私密相册走独立的 Glide 加载通路：不持有任何静态凭据（明文 KEK 按请求即时读取）；
 * 每次加载都先核对空间/地址/世代仍为活动通路，不符则中止；缓存键只含引用（服务地址、通路 ID、
 * 世代与 fileId），从不触碰密钥或 X-Vault-Token。
 */
class VaultImageLoader : ModelLoader<VaultImage, InputStream> {

    /**
     * Width, height and options are ignored, so the source key depends only on the model.
     */
    override fun buildLoadData(
        model: VaultImage, width: Int, height: Int, options: Options,
    ): ModelLoader.LoadData<InputStream> =
        ModelLoader.LoadData(ObjectKey(model.cacheKey), Fetcher(model))

    override fun handles(model: VaultImage): Boolean = true

    class Factory : ModelLoaderFactory<VaultImage, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): VaultImageLoader =
            VaultImageLoader()

        override fun teardown() = Unit
    }

    /**
     * Each fetcher owns exactly one source, created along with the load data before fetching
     * begins.
     */
    private class Fetcher(model: VaultImage) : DataFetcher<InputStream> {
        private val source = VaultImageSource(model)

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            // Any failure from open, such as an ended session or a non-200 reply, goes to Glide as
            // a load failure instead of being thrown.
            try { callback.onDataReady(source.open()) }
            catch (err: Exception) { callback.onLoadFailed(err) }
        }

        // 响应体必须在 InputStream（返还 Glide）消费完后才关闭，故在 cleanup 收尾。
        override fun cleanup() = source.close()
        // 取消即中止外呼并释放响应。
        override fun cancel() = source.close()
        override fun getDataClass(): Class<InputStream> = InputStream::class.java
        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
