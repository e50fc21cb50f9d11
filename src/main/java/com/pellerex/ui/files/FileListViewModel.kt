/*
 * Keeps the file browser's state in LiveData and runs each data-source call in a viewModelScope
 * coroutine. Each change calls the data source and then reloads the current folder's files and
 * folders. Failures become one user-facing message in error, which stays set until clearError is
 * called. Cancellation is rethrown, not reported. A move first drops the moved item from the shown
 * list and then refreshes in the same coroutine, so a failed refresh gets its own message.
 */
package com.pellerex.ui.files

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder
import com.pellerex.data.repository.FileDataSource
import com.pellerex.data.repository.FileRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The data source defaults to a new FileRepository when none is passed.
 */
class FileListViewModel(
    private val repo: FileDataSource = FileRepository()
) : ViewModel() {

    private val _files = MutableLiveData<List<FileMeta>>()
    val files: LiveData<List<FileMeta>> = _files

    private val _folders = MutableLiveData<List<Folder>>()
    val folders: LiveData<List<Folder>> = _folders

    /**
     * Filled only by loadAllFolders, which lists folders without regard to the current folder.
     */
    private val _allFolders = MutableLiveData<List<Folder>>()
    val allFolders: LiveData<List<Folder>> = _allFolders

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    fun clearError() {
        _error.value = null
    }

    /**
     * A null folderId is passed straight to the repository.
     */
    fun load(folderId: Long? = null) {
        viewModelScope.launch {
            try {
                val fileList = repo.listFiles(folderId)
                val folderList = repo.listFolders(folderId)
                // Both lists are set only after both calls return, so a failure in either leaves
                // the old lists showing.
                _files.value = fileList
                _folders.value = folderList
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

    fun createFolder(name: String, parentId: Long?) {
        viewModelScope.launch {
            try {
                repo.createFolder(name, parentId)
                // load starts its own coroutine, so this one does not wait for it, and a failed
                // reload is reported by load's catch.
                load(parentId)
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

    fun deleteFile(fileId: Long, folderId: Long?) {
        viewModelScope.launch {
            try {
                repo.deleteFile(fileId)
                load(folderId)
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

    fun renameFile(fileId: Long, name: String, folderId: Long?) {
        viewModelScope.launch {
            try {
                repo.renameFile(fileId, name)
                load(folderId)
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

    fun moveFile(fileId: Long, targetFolderId: Long?, currentFolderId: Long?) {
        viewModelScope.launch {
            try {
                repo.moveFile(fileId, targetFolderId)
            } catch (t: Throwable) {
                reportError(t)
                return@launch
            }

            // 移动成功后，从当前列表立即移除，再尝试刷新
            if (targetFolderId != currentFolderId) {
                // Example: moving file 7 from folder 3 to folder 5 drops id 7 at once. Moving it
                // to folder 3, or from root to root (null equals null), keeps it, since it still
                // belongs here.
                _files.value = _files.value?.filter { it.id != fileId }
            }
            // This suspends in the same coroutine, so a refresh failure is caught there and not by
            // the catch above.
            refreshAfterMove(currentFolderId)
        }
    }

    fun moveFolder(folderId: Long, parentId: Long?, currentFolderId: Long?) {
        viewModelScope.launch {
            try {
                repo.moveFolder(folderId, parentId)
            } catch (t: Throwable) {
                reportError(t)
                return@launch
            }

            // 移动成功后，从当前列表立即移除
            if (parentId != currentFolderId) {
                _folders.value = _folders.value?.filter { it.id != folderId }
            }
            refreshAfterMove(currentFolderId)
        }
    }

    fun renameFolder(folderId: Long, name: String, currentFolderId: Long?) {
        viewModelScope.launch {
            try {
                repo.renameFolder(folderId, name)
                load(currentFolderId)
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

    fun loadAllFolders() {
        viewModelScope.launch {
            try {
                // Runs separately from load and does not change files or folders.
                _allFolders.value = repo.listAllFolders()
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

    private fun reportError(throwable: Throwable) {
        // On the JVM this is the type that coroutine cancellation throws. Rethrowing it lets the
        // coroutine end as cancelled, for example when viewModelScope is cleared, instead of
        // showing a message.
        if (throwable is CancellationException) {
            throw throwable
        }
        // Network failures and HTTP error responses get fixed messages. Anything else shows its
        // own message, or a fallback when that message is null.
        _error.value = when (throwable) {
            is IOException -> "连接失败，请检查网络后重试"
            is HttpException -> "操作失败，请刷新目录后重试"
            else -> throwable.message ?: "操作失败，请稍后重试"
        }
    }

    /**
     * The move has already succeeded here, so a failure gets its own message instead of going
     * through reportError.
     */
    private suspend fun refreshAfterMove(folderId: Long?) {
        try {
            val fileList = repo.listFiles(folderId)
            val folderList = repo.listFolders(folderId)
            _files.value = fileList
            _folders.value = folderList
        } catch (e: Exception) {
            // Exception also catches cancellation, so it is rethrown before the move-specific
            // message is set.
            if (e is CancellationException) throw e
            _error.value = "移动成功，但列表刷新失败，请重新进入当前目录"
        }
    }
}
