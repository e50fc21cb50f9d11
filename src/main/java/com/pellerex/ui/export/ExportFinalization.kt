/*
 * Runs cleanup on the IO dispatcher and then complete, shielded so the caller's cancellation
 * cannot skip either.
 */
package com.pellerex.ui.export

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun finalizeExport(cleanup: suspend () -> Unit, complete: () -> Unit) = withContext(NonCancellable) {
    withContext(Dispatchers.IO) { cleanup() }
    complete()
}
