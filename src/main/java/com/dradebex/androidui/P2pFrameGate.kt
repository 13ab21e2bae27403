package com.dradebex.androidui

/**
 * Before receiving starts, only chunks containing an 0xAE 0xAE header pass.
 */
internal class P2pFrameGate {
    data class Accepted(val bytes: ByteArray, val hasHeader: Boolean)

    private var previousSyncByte = false

    fun reset() {
        previousSyncByte = false
    }

    fun accept(buffer: ByteArray, length: Int, receiving: Boolean): Accepted? {
        require(length in 1..buffer.size)
        // A 0xAE 0xAE header may be split across two chunks.
        val continuesPrevious =
            previousSyncByte && buffer[0].toInt() and 0xFF == 0xAE
        val hasHeader = continuesPrevious || (0 until length - 1).any { index ->
            buffer[index].toInt() and 0xFF == 0xAE &&
                buffer[index + 1].toInt() and 0xFF == 0xAE
        }
        // Carried to the next call so a split header is still found.
        previousSyncByte = buffer[length - 1].toInt() and 0xFF == 0xAE
        if (!receiving && !hasHeader) return null
        val bytes = buffer.copyOf(length)
        // For a split header before receiving, the missing 0xAE is prepended:
        // after a chunk ending in AE, chunk AE 01 returns AE AE 01.
        return Accepted(
            if (receiving || !continuesPrevious) bytes else byteArrayOf(0xAE.toByte()) + bytes,
            hasHeader
        )
    }
}
