/*
 * Identifies one upload run and builds the URI that cancels it.
 */
package com.pellerex.ui.upload

data class UploadRunKey(val owner: String, val runId: String) {
    val cancelUri: String get() = "pellerex-upload://cancel/$owner/$runId"
}
