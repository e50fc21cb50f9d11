/*
 * Holds the server's answer on whether the vault is initialized.
 */
package com.pellerex.data.api

data class VaultStatus(val initialized: Boolean)
