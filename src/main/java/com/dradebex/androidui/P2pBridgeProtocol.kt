/*
 * Frames and recognizes peer-to-peer bridge traffic by fixed ASCII prefixes. Received buffers are
 * sorted by their leading bytes, and anything unrecognized is treated as data. A ping is answered
 * with a pong carrying the same payload, and a pong payload is read back as a decimal Long.
 * Commands are sent with their own prefix, and a sender is accepted only when both its address and
 * port match a candidate.
 */
package com.dradebex.androidui

import java.net.InetSocketAddress

object P2pBridgeProtocol {
    enum class PacketType {
        SYN,
        ACK,
        PING,
        PONG,
        KEEPALIVE,
        DATA,
    }

    private val commandPrefix = "REBOCMD:".toByteArray(Charsets.US_ASCII)
    private val pingPrefix = "REBOPING:".toByteArray(Charsets.US_ASCII)
    private val pongPrefix = "REBOPONG:".toByteArray(Charsets.US_ASCII)
    private val synPrefix = "DRADEBEX_PUNCH_SYN".toByteArray(Charsets.US_ASCII)
    private val ackPrefix = "DRADEBEX_PUNCH_ACK".toByteArray(Charsets.US_ASCII)
    private val keepalive = "DRADEBEX_KEEPALIVE".toByteArray(Charsets.US_ASCII)

    /**
     * Only the first length bytes count, and the checks run in order so the first matching prefix
     * wins; a buffer shorter than every prefix becomes DATA.
     */
    fun classify(data: ByteArray, length: Int): PacketType {
        require(length in 0..data.size)
        return when {
            data.startsWith(synPrefix, length) -> PacketType.SYN
            data.startsWith(ackPrefix, length) -> PacketType.ACK
            data.startsWith(pingPrefix, length) -> PacketType.PING
            data.startsWith(pongPrefix, length) -> PacketType.PONG
            data.startsWith(keepalive, length) -> PacketType.KEEPALIVE
            else -> PacketType.DATA
        }
    }

    fun replyToPing(data: ByteArray, length: Int): ByteArray? {
        if (!data.startsWith(pingPrefix, length)) return null
        // Copies the bytes after the ping prefix up to length, e.g. "REBOPING:123" yields
        // "REBOPONG:123".
        return pongPrefix + data.copyOfRange(pingPrefix.size, length)
    }

    fun pongTimestamp(data: ByteArray, length: Int): Long? {
        if (!data.startsWith(pongPrefix, length)) return null
        // An empty or non-numeric payload gives null instead of throwing.
        return String(data, pongPrefix.size, length - pongPrefix.size, Charsets.US_ASCII).toLongOrNull()
    }

    fun command(data: ByteArray): ByteArray = commandPrefix + data

    fun isExpectedPeer(
        sender: InetSocketAddress,
        candidates: Collection<InetSocketAddress>,
    ): Boolean {
        // An unresolved sender has no address and never matches.
        if (sender.address == null) return false
        return candidates.any { it.address == sender.address && it.port == sender.port }
    }

    private fun ByteArray.startsWith(prefix: ByteArray, length: Int): Boolean {
        if (length < prefix.size) return false
        // Only the prefix bytes are compared; length merely guarantees the valid region covers
        // them.
        return prefix.indices.all { index -> this[index] == prefix[index] }
    }
}
