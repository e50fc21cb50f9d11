/*
 * Holds the vault screen's recent files and its current error message as LiveData, and does its
 * loading in viewModelScope through the FileDataSource passed in. deleteFile reloads the list
 * after a successful delete. Failures from both load and deleteFile go to reportError, and the UI
 * calls clearError once it has shown the message.
 */
package com.pellerex.ui.vault

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellerex.data.model.FileMeta
import com.pellerex.data.repository.FileDataSource
import com.pellerex.data.repository.FileRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class VaultViewModel(
    private val repo: FileDataSource = FileRepository()
) : ViewModel() {
    private val _recentFiles = MutableLiveData<List<FileMeta>>()
    val recentFiles: LiveData<List<FileMeta>> = _recentFiles

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    fun clearError() {
        _error.value = null
    }

    /**
     * Each call starts a new coroutine, so when calls overlap, the last one to finish sets the
     * list. take(8) keeps the first eight files in the order the repository returns them: 20 files
     * give 8, and 3 give 3.
     */
    fun load() {
        viewModelScope.launch {
            runCatching { repo.listAllFiles() }
                .onSuccess { list -> _recentFiles.value = list.take(8) }
                .onFailure(::reportError)
        }
    }

    /**
     * A failed delete leaves the list unchanged and only sets the error.
     */
    fun deleteFile(fileId: Long) {
        viewModelScope.launch {
            runCatching { repo.deleteFile(fileId) }
                .onSuccess { load() }
                .onFailure(::reportError)
        }
    }

    private fun reportError(err: Throwable) {
        // runCatching also catches coroutine cancellation, so it is rethrown here to let the
        // coroutine stop instead of showing an error.
        if (err is CancellationException) throw err
        // An IOException gets a fixed network message. Any other error shows its own message, or a
        // fixed fallback when that message is null.
        val message = if (err is IOException) {
            "连接失败，请检查网络后重试"
        } else {
            err.message ?: "加载失败，请重试"
        }
        _error.value = message
    }
}
