/*
 * Holds the viewer's two navigation arguments: a required fileId, and a rotationDegrees that
 * defaults to 0. Converts them to and from a Bundle or a SavedStateHandle, using the same keys
 * ImageViewerFragment reads.
 */
package com.pellerex.ui.viewer

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ImageViewerFragmentArgs(
  public val fileId: Long,
  public val rotationDegrees: Int = 0,
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putLong("fileId", this.fileId)
    result.putInt("rotationDegrees", this.rotationDegrees)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("fileId", this.fileId)
    result.set("rotationDegrees", this.rotationDegrees)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): ImageViewerFragmentArgs {
      // Makes the bundle resolve any classes it unparcels with this class's loader.
      bundle.classLoader = ImageViewerFragmentArgs::class.java.classLoader
      val __fileId : Long
      // fileId has no default, so a missing key is an error. Without this check, getLong would
      // quietly return 0.
      if (bundle.containsKey("fileId")) {
        __fileId = bundle.getLong("fileId")
      } else {
        throw IllegalArgumentException("Required argument \"fileId\" is missing and does not have an android:defaultValue")
      }
      val __rotationDegrees : Int
      if (bundle.containsKey("rotationDegrees")) {
        __rotationDegrees = bundle.getInt("rotationDegrees")
      } else {
        // An absent angle means the image is not rotated.
        __rotationDegrees = 0
      }
      return ImageViewerFragmentArgs(__fileId, __rotationDegrees)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ImageViewerFragmentArgs {
      val __fileId : Long?
      if (savedStateHandle.contains("fileId")) {
        // The key can be present but hold null, which a primitive Long cannot represent, so that
        // case is rejected too.
        __fileId = savedStateHandle["fileId"]
        if (__fileId == null) {
          throw IllegalArgumentException("Argument \"fileId\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileId\" is missing and does not have an android:defaultValue")
      }
      val __rotationDegrees : Int?
      if (savedStateHandle.contains("rotationDegrees")) {
        __rotationDegrees = savedStateHandle["rotationDegrees"]
        if (__rotationDegrees == null) {
          throw IllegalArgumentException("Argument \"rotationDegrees\" of type integer does not support null values")
        }
      } else {
        // Uses the same default as the constructor and fromBundle.
        __rotationDegrees = 0
      }
      return ImageViewerFragmentArgs(__fileId, __rotationDegrees)
    }
  }
}
