/*
 * Typed navigation arguments for the video player, converting to and from a Bundle and a
 * SavedStateHandle under the same four string keys that the fragment also reads directly. Both
 * readers require fileId, fileSize and fileCreatedAt and throw IllegalArgumentException when one
 * is absent or null. rotationDegrees is optional and defaults to 0 on every path.
 */
package com.pellerex.ui.viewer

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class VideoPlayerFragmentArgs(
  val fileId: Long,
  val fileSize: Long,
  val fileCreatedAt: String,
  val rotationDegrees: Int = 0,
) : NavArgs {
  /**
   * All four keys are always written, including a default rotation of 0, so a reader never needs
   * the fallback.
   */
  fun toBundle(): Bundle {
    val __result = Bundle()
    __result.putLong("fileId", this.fileId)
    __result.putLong("fileSize", this.fileSize)
    __result.putString("fileCreatedAt", this.fileCreatedAt)
    __result.putInt("rotationDegrees", this.rotationDegrees)
    return __result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val __result = SavedStateHandle()
    // Values are stored boxed, and fromSavedStateHandle reads them back through an unchecked typed
    // get.
    __result.set("fileId", this.fileId)
    __result.set("fileSize", this.fileSize)
    __result.set("fileCreatedAt", this.fileCreatedAt)
    __result.set("rotationDegrees", this.rotationDegrees)
    return __result
  }

  companion object {
    @JvmStatic
    @JvmName("fromBundle")
    public fun fromBundle(bundle: Bundle): VideoPlayerFragmentArgs {
      // The class loader is set before any value is read, so unparcelling resolves against this
      // class's loader.
      bundle.classLoader = VideoPlayerFragmentArgs::class.java.classLoader
      val __fileId : Long
      if (bundle.containsKey("fileId")) {
        // getLong cannot return null, so presence is established only by containsKey.
        __fileId = bundle.getLong("fileId")
      } else {
        throw IllegalArgumentException("Required argument \"fileId\" is missing and does not have an android:defaultValue")
      }
      val __fileSize : Long
      if (bundle.containsKey("fileSize")) {
        __fileSize = bundle.getLong("fileSize")
      } else {
        throw IllegalArgumentException("Required argument \"fileSize\" is missing and does not have an android:defaultValue")
      }
      val __fileCreatedAt : String?
      if (bundle.containsKey("fileCreatedAt")) {
        // getString returns null both for a stored null and for a value of another type, and
        // either case is rejected.
        __fileCreatedAt = bundle.getString("fileCreatedAt")
        if (__fileCreatedAt == null) {
          throw IllegalArgumentException("Argument \"fileCreatedAt\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileCreatedAt\" is missing and does not have an android:defaultValue")
      }
      val __rotationDegrees : Int
      if (bundle.containsKey("rotationDegrees")) {
        __rotationDegrees = bundle.getInt("rotationDegrees")
      } else {
        // A missing angle matches the constructor default.
        __rotationDegrees = 0
      }
      return VideoPlayerFragmentArgs(__fileId, __fileSize, __fileCreatedAt, __rotationDegrees)
    }

    @JvmStatic
    @JvmName("fromSavedStateHandle")
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        VideoPlayerFragmentArgs {
      val __fileId : Long?
      if (savedStateHandle.contains("fileId")) {
        // A key that is present but holds null is rejected rather than defaulted.
        __fileId = savedStateHandle["fileId"]
        if (__fileId == null) {
          throw IllegalArgumentException("Argument \"fileId\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileId\" is missing and does not have an android:defaultValue")
      }
      val __fileSize : Long?
      if (savedStateHandle.contains("fileSize")) {
        __fileSize = savedStateHandle["fileSize"]
        if (__fileSize == null) {
          throw IllegalArgumentException("Argument \"fileSize\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileSize\" is missing and does not have an android:defaultValue")
      }
      val __fileCreatedAt : String?
      if (savedStateHandle.contains("fileCreatedAt")) {
        __fileCreatedAt = savedStateHandle["fileCreatedAt"]
        if (__fileCreatedAt == null) {
          throw IllegalArgumentException("Argument \"fileCreatedAt\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileCreatedAt\" is missing and does not have an android:defaultValue")
      }
      val __rotationDegrees : Int?
      if (savedStateHandle.contains("rotationDegrees")) {
        __rotationDegrees = savedStateHandle["rotationDegrees"]
        if (__rotationDegrees == null) {
          throw IllegalArgumentException("Argument \"rotationDegrees\" of type integer does not support null values")
        }
      } else {
        // Absent rotation defaults to 0, as in fromBundle.
        __rotationDegrees = 0
      }
      return VideoPlayerFragmentArgs(__fileId, __fileSize, __fileCreatedAt, __rotationDegrees)
    }
  }
}
