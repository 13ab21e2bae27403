/*
 * Finds the address and port at which STUN servers see this socket. probe sends one binding
 * request with a fresh random transaction ID to each usable server. It then reads from the same
 * socket until a deadline and passes replies from those servers to mappedIpv4, which checks the
 * header and scans the attributes. The socket's read timeout is changed while waiting and restored
 * afterwards.
 */
package com.dradebex.androidui

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlin.experimental.xor

internal object P2pStun {
    private val cookie = byteArrayOf(0x21.toByte(), 0x12.toByte(), 0xa4.toByte(), 0x42.toByte())

    /**
     * Produces a 20-byte header with the type in bytes 0..1, a zero body length, the cookie in
     * bytes 4..7 and the transaction ID in bytes 8..19.
     */
    fun bindingRequest(transactionId: ByteArray): ByteArray {
        require(transactionId.size == 12)
        return ByteArray(20).also {
            it[1] = 1
            cookie.copyInto(it, 4)
            transactionId.copyInto(it, 8)
        }
    }

    fun mappedIpv4(response: ByteArray, length: Int, transactionId: ByteArray): InetSocketAddress? {
        // Rejects bad lengths, any header type other than 0x0101, and replies whose cookie or
        // transaction ID differ from the request's.
        if (transactionId.size != 12 || length < 20 || length > response.size) return null
        if (response[0] != 1.toByte() || response[1] != 1.toByte()) return null
        if (!cookie.indices.all { response[it + 4] == cookie[it] }) return null
        if (!transactionId.indices.all { response[it + 8] == transactionId[it] }) return null
        // The body length read from bytes 2..3 must fit within the received length.
        val end = 20 + readU16(response, 2)
        if (end > length) return null
        var offset = 20
        // A plain MAPPED-ADDRESS is kept as a fallback; an XOR-MAPPED-ADDRESS wins at once.
        var mapped: InetSocketAddress? = null
        while (offset + 4 <= end) {
            val type = readU16(response, offset)
            val bodyLength = readU16(response, offset + 2)
            val body = offset + 4
            if (body + bodyLength > end) return null
            // Only family byte 1 with at least 8 body bytes is decoded, and a zero port discards
            // the attribute.
            if ((type == 0x20 || type == 0x01) && bodyLength >= 8 &&
                response[body + 1] == 1.toByte()
            ) {
                val xor = type == 0x20
                val port = readU16(response, body + 2) xor if (xor) 0x2112 else 0
                val address = ByteArray(4) { index ->
                    response[body + 4 + index] xor if (xor) cookie[index] else 0
                }
                if (port != 0) {
                    mapped = InetSocketAddress(InetAddress.getByAddress(address), port)
                    if (xor) return mapped
                }
            }
            // Attribute bodies are padded to four bytes, so length 5 advances the offset by 4+5+3
            // and length 8 by 4+8.
            offset = body + bodyLength + ((4 - bodyLength % 4) % 4)
        }
        return mapped
    }

    private fun readU16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    // UDP responses are ignored unless they come from a probed
    // STUN server and contain our transaction ID.
    fun probe(
        socket: DatagramSocket,
        servers: List<InetSocketAddress>,
        timeoutMs: Int = 1_000,
    ): InetSocketAddress? {
        require(timeoutMs > 0)
        val transactionId = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val request = bindingRequest(transactionId)
        // Unresolved addresses and out-of-range ports are never sent to, so replies from them are
        // never matched.
        val targets = servers.filter { !it.isUnresolved && it.port in 1..65535 }
        targets.forEach { server ->
            try { socket.send(DatagramPacket(request, request.size, server)) }
            catch (_: Exception) { /* A failed send does not stop the other servers. */ }
        }
        if (targets.isEmpty()) return null
        val previous = socket.soTimeout
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        try {
            val buffer = ByteArray(512)
            while (!socket.isClosed) {
                val remaining = (deadline - System.nanoTime()) / 1_000_000L
                if (remaining <= 0) return null
                // The timeout is recomputed on each pass, so ignored packets cannot stretch the
                // wait past timeoutMs.
                socket.soTimeout = remaining.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
                val response = DatagramPacket(buffer, buffer.size)
                try { socket.receive(response) } catch (_: SocketTimeoutException) { return null }
                // Packets from other sources, or that fail to parse, are skipped and reading
                // continues.
                if (targets.none { it.address == response.address && it.port == response.port }) continue
                mappedIpv4(response.data, response.length, transactionId)?.let { return it }
            }
        } finally {
            // Setting the timeout on a closed socket throws, so it is only restored while the
            // socket is open.
            if (!socket.isClosed) {
                try { socket.soTimeout = previous } catch (_: Exception) { }
            }
        }
        return null
    }
}
