/*
 * Carries the upload screen's folderId navigation argument and converts it to and from a Bundle or
 * SavedStateHandle under the key "folderId". Both readers fall back to -1 when the key is missing,
 * which matches the constructor default.
 */
package com.pellerex.ui.upload

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

/**
 * When no folderId is passed, the value is -1L.
 */
data class UploadFragmentArgs(
    val folderId: Long = -1L
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putLong("folderId", this.folderId)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("folderId", this.folderId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UploadFragmentArgs {
            bundle.setClassLoader(UploadFragmentArgs::class.java.classLoader)
            val __folderId : Long
            // A missing key yields -1L rather than relying on getLong's own default.
            if (bundle.containsKey("folderId")) {
                __folderId = bundle.getLong("folderId")
            } else {
                __folderId = -1L
            }
            return UploadFragmentArgs(__folderId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): UploadFragmentArgs {
            val __folderId : Long?
            if (savedStateHandle.contains("folderId")) {
                __folderId = savedStateHandle["folderId"]
                // Unlike a missing key, a present key holding null is an error; for example,
                // handle["folderId"] = null throws here instead of falling back to -1.
                if (__folderId == null) {
                    throw IllegalArgumentException("Argument \"folderId\" of type long does not support null values")
                }
            } else {
                __folderId = -1L
            }
            return UploadFragmentArgs(__folderId)
        }
    }
}
