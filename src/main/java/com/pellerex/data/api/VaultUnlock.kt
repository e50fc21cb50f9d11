/*
 * Holds the unlock reply: space id, token, expiry and slot, with slot defaulting to 0.
 */
package com.pellerex.data.api

data class VaultUnlock(val spaceId:Long, val token:String, val expiresAt:Long, val slot:Int=0)
