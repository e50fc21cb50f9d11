/*
 * Carries the four navigation arguments of the text reader screen and converts them to and from a
 * Bundle or a SavedStateHandle under the same four keys. Both readers require every key to be
 * present and reject null, throwing IllegalArgumentException with the argument name, so whoever
 * navigates here must set all four.
 */
package com.pellerex.ui.viewer

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

public data class TextReaderFragmentArgs(
  public val fileId: Long,
  public val fileSize: Long,
  public val fileCreatedAt: String,
  public val fileName: String,
) : NavArgs {
  /**
   * Long fields go in with putLong and strings with putString, matching the getters fromBundle
   * uses on the same keys.
   */
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putLong("fileId", this.fileId)
    result.putLong("fileSize", this.fileSize)
    result.putString("fileCreatedAt", this.fileCreatedAt)
    result.putString("fileName", this.fileName)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // The handle stores values under the same keys, so fromSavedStateHandle reads back exactly
    // what this writes.
    result.set("fileId", this.fileId)
    result.set("fileSize", this.fileSize)
    result.set("fileCreatedAt", this.fileCreatedAt)
    result.set("fileName", this.fileName)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): TextReaderFragmentArgs {
      // Setting the class loader lets the Bundle unparcel its contents with this module's classes
      // before any lookup.
      bundle.setClassLoader(TextReaderFragmentArgs::class.java.classLoader)
      val __fileId : Long
      if (bundle.containsKey("fileId")) {
        // getLong returns 0 for a missing key, so presence is checked first and absence throws
        // instead of yielding id 0.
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
        __fileCreatedAt = bundle.getString("fileCreatedAt")
        // A key that is present but holds a null String still fails, because the property is
        // non-nullable.
        if (__fileCreatedAt == null) {
          throw IllegalArgumentException("Argument \"fileCreatedAt\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileCreatedAt\" is missing and does not have an android:defaultValue")
      }
      val __fileName : String?
      if (bundle.containsKey("fileName")) {
        __fileName = bundle.getString("fileName")
        if (__fileName == null) {
          throw IllegalArgumentException("Argument \"fileName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileName\" is missing and does not have an android:defaultValue")
      }
      // Values reach the constructor in declared order: id, size, creation text, name.
      return TextReaderFragmentArgs(__fileId, __fileSize, __fileCreatedAt, __fileName)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TextReaderFragmentArgs {
      val __fileId : Long?
      if (savedStateHandle.contains("fileId")) {
        // Values are read back as a nullable Long because the handle can hold null under a present
        // key; a stored null fails with a message naming the long type.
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
      val __fileName : String?
      if (savedStateHandle.contains("fileName")) {
        __fileName = savedStateHandle["fileName"]
        if (__fileName == null) {
          throw IllegalArgumentException("Argument \"fileName\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fileName\" is missing and does not have an android:defaultValue")
      }
      // Reached only after all four checks pass, so the returned object never holds a null.
      return TextReaderFragmentArgs(__fileId, __fileSize, __fileCreatedAt, __fileName)
    }
  }
}
