/*
 * Immutable feed source record; unless given, defaultSource is false and enabled is true.
 */
package com.pellerex.data.model

data class RssSource(
    val id: Long,
    val name: String,
    val url: String,
    val defaultSource: Boolean = false,
    val enabled: Boolean = true
)
