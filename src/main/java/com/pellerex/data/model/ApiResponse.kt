package com.pellerex.data.model

/**
 * The envelope of every PellerexApi reply: code 200 on success, the server's message, and the
 * payload in data (null on failure or for calls that return none).
 */
data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)
