/*
 * Serves the files put in the shared `files` map as content URIs under the picked authority, so a
 * test can answer a file picker. The last path segment of each URI is the map key. `query` reports
 * that name and the file length, `openFile` opens the mapped file in the requested mode, and the
 * deleteDocument call removes it from disk. `insert`, `update` and `delete` do nothing.
 */
package com.pellerex.ui.upload

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/**
 * The document provider a picker would answer with: content://picked/<name> for files put in [files],
 * readable, writable and deletable as a document.
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * `getValue` throws `NoSuchElementException` for a name never put in `files`, so a URI with an
     * unknown name fails in every method that resolves a file.
     */
    private fun file(uri: Uri) = files.getValue(uri.lastPathSegment!!)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length()))
        }

    override fun getType(uri: Uri): String? = null
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun call(method: String, arg: String?, extras: android.os.Bundle?): android.os.Bundle? {
        // Only the file on disk is deleted; its entry stays in `files`. A later query on the same
        // name finds no file, and `File.length()` then reports 0.
        if (method == "android:deleteDocument") file(extras!!.getParcelable("uri", Uri::class.java)!!).delete()
        return null
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "picked"
        val files = mutableMapOf<String, File>()
    }
}
