/*
 * Carries one navigation argument, folderId, and converts it to and from a Bundle or a
 * SavedStateHandle. When the key is absent in either direction, the value is -1.
 */
package com.pellerex.ui.files

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class FileListFragmentArgs(
    val folderId: Long = -1L,
) : NavArgs {
    fun toBundle(): Bundle = Bundle().apply {
        putLong("folderId", folderId)
    }

    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("folderId", folderId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FileListFragmentArgs {
            bundle.classLoader = FileListFragmentArgs::class.java.classLoader
            // If the key is absent the value is -1L; otherwise the stored long is read.
            return FileListFragmentArgs(if (bundle.containsKey("folderId")) bundle.getLong("folderId") else -1L)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): FileListFragmentArgs = FileListFragmentArgs(
            if (savedStateHandle.contains("folderId")) {
                // A key that is present but holds null throws, whereas an absent key gives -1.
                savedStateHandle.get<Long>("folderId") ?: throw IllegalArgumentException("Argument \"folderId\" of type long does not support null values")
            } else {
                -1L
            },
        )
    }
}
