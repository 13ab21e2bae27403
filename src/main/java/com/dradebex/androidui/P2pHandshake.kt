/*
 * Builds and checks pipe-separated handshake packets; matches needs both session IDs to be 32
 * lowercase hex characters and the sender's local ID to equal the receiver's remote one.
 */
package com.dradebex.androidui

internal object P2pHandshake {
    fun validSession(value: String): Boolean =
        value.length == 32 && value.all { it in '0'..'9' || it in 'a'..'f' }

    fun packet(prefix: String, local: String, remote: String, nonce: Long): String =
        "$prefix|$nonce|$local|$remote"

    fun matches(text: String, prefix: String, remote: String, local: String): Boolean {
        val parts = text.split('|')
        return parts.size == 4 && parts[0] == prefix &&
            parts[1].toLongOrNull() != null && validSession(remote) &&
            validSession(local) && parts[2] == remote && parts[3] == local
    }
}
