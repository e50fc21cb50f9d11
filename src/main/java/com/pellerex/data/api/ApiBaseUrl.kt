/*
 * Trims a base URL and makes sure it ends with a slash, as Retrofit requires.
 */
package com.pellerex.data.api

object ApiBaseUrl {
    fun normalize(url: String): String =
        url.trim().let { if (it.endsWith("/")) it else "$it/" }
}
