/*
 * Shows folders and files in one RecyclerView grid, with two view holder types chosen by item
 * kind. Folders get a name and click handlers. Files get a name, click handlers and a thumbnail
 * picked by MIME type: a VaultImage for image types, a VideoThumbnail for video types, and a fixed
 * placeholder for anything else. For videos, the duration label is read from
 * VideoDurationCache.shared, once before the Glide request and again when it finishes or fails,
 * because VideoThumbnailLoader stores the duration while loading. DIFF matches rows by folder or
 * file id and rebinds a row when its item is no longer equal.
 */
package com.pellerex.ui.files

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pellerex.R
import com.pellerex.data.api.ApiClient
import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder
import com.pellerex.databinding.ItemFileGridBinding
import com.pellerex.databinding.ItemFolderGridBinding
import com.pellerex.security.KekManager

/** Grid of folders and files; images and videos show thumbnails, other files a placeholder. */
class FileAdapter(
    private val onFileClick: (FileMeta) -> Unit,
    private val onFileLongClick: (FileMeta) -> Unit,
    private val onFolderClick: (Folder) -> Unit,
    private val onFolderLongClick: (Folder) -> Unit = {}
) : ListAdapter<FileListItem, RecyclerView.ViewHolder>(DIFF) {

    private class FolderHolder(val binding: ItemFolderGridBinding) : RecyclerView.ViewHolder(binding.root)
    private class FileHolder(val binding: ItemFileGridBinding) : RecyclerView.ViewHolder(binding.root)

    // View type 0 means a folder and 1 means any file. onCreateViewHolder uses the same numbers.
    override fun getItemViewType(position: Int) = if (getItem(position) is FileListItem.FolderEntry) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // onBindViewHolder casts to the holder class created here, so both methods must keep the
        // same type-to-holder mapping.
        return if (viewType == 0) FolderHolder(ItemFolderGridBinding.inflate(inflater, parent, false))
        else FileHolder(ItemFileGridBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is FileListItem.FolderEntry -> with((holder as FolderHolder).binding) {
                folderName.text = item.folder.name
                root.setOnClickListener { onFolderClick(item.folder) }
                // Returning true consumes the long press, so no click follows it.
                root.setOnLongClickListener { onFolderLongClick(item.folder); true }
            }
            is FileListItem.FileEntry -> bindFile((holder as FileHolder).binding, item.file)
        }
    }

    private fun bindFile(binding: ItemFileGridBinding, file: FileMeta) {
        binding.fileName.text = file.name
        binding.root.setOnClickListener { onFileClick(file) }
        binding.root.setOnLongClickListener { onFileLongClick(file); true }
        // Holders are reused, so the label starts hidden and only the video branch can show it
        // again.
        binding.videoDuration.isVisible = false
        val glide = Glide.with(binding.thumbnail)
        // Clearing the previous request on this view stops a recycled holder from showing a
        // thumbnail that belongs to an earlier file.
        glide.clear(binding.thumbnail)
        // A null MIME type becomes an empty string and falls through to the generic file
        // placeholder.
        val mime = file.mimeType.orEmpty()
        when {
            // With DiskCacheStrategy.NONE, Glide writes nothing from this load to its disk cache.
            mime.startsWith("image/") -> glide.load(VaultImage(file.id))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_image_placeholder).error(R.drawable.ic_image_placeholder)
                .into(binding.thumbnail)
            mime.startsWith("video/") -> {
                // The model is built from the file id, size, the current API base URL and the
                // current generation from KekManager. Its cacheKey is also the key the duration
                // label reads.
                val model = VideoThumbnail(file.id, file.size, ApiClient.baseUrl, KekManager.currentGeneration())
                // Called before loading, so a duration already in the cache appears at once.
                showDuration(binding, model)
                glide.load(model).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.ic_video_placeholder).error(R.drawable.ic_video_placeholder)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, m: Any?, t: Target<Drawable>, first: Boolean): Boolean {
                            // Returning false lets Glide still show its error or loaded drawable.
                            // The label is refreshed because the fetcher may have just stored a
                            // duration.
                            showDuration(binding, model); return false
                        }
                        override fun onResourceReady(r: Drawable, m: Any, t: Target<Drawable>?, s: DataSource, first: Boolean): Boolean {
                            showDuration(binding, model); return false
                        }
                    })
                    .into(binding.thumbnail)
            }
            else -> binding.thumbnail.setImageResource(R.drawable.ic_file_placeholder)
        }
    }

    private fun showDuration(binding: ItemFileGridBinding, model: VideoThumbnail) {
        // When formatVideoDuration returns null, the label is hidden instead of showing empty
        // text.
        val text = formatVideoDuration(VideoDurationCache.shared.get(model.cacheKey))
        binding.videoDuration.text = text
        binding.videoDuration.isVisible = text != null
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<FileListItem>() {
            // Items of the same kind with the same id are the same row. A folder and a file never
            // match, even if their ids are equal.
            override fun areItemsTheSame(old: FileListItem, new: FileListItem) = when {
                old is FileListItem.FolderEntry && new is FileListItem.FolderEntry -> old.folder.id == new.folder.id
                old is FileListItem.FileEntry && new is FileListItem.FileEntry -> old.file.id == new.file.id
                else -> false
            }
            // Relies on the equality of FileListItem, so any changed field makes the row rebind.
            override fun areContentsTheSame(old: FileListItem, new: FileListItem) = old == new
        }
    }
}
