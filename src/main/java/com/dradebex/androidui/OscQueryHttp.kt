/*
 * Fetches a host-info JSON document from an OSCQuery server over a raw TCP socket and parses it.
 * query sends an HTTP/1.0 GET, then readResponse reads the status line, the headers and the body
 * (chunked, Content-Length or until close). Every byte is read through readByte, so the caller's
 * hook can abort on a deadline or thread interrupt. Bodies are capped at 32 KiB; each line and all
 * headers together are capped at 8 KiB.
 */
package com.dradebex.androidui

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

internal object OscQueryHttp {
  private const val MAX_BODY = 32 * 1024
  private const val MAX_LINE = 8 * 1024
  // beforeRead runs before every single byte read, e.g. to enforce an overall deadline.
  private fun readByte(beforeRead: () -> Unit, stream: InputStream): Int {
    beforeRead()
    return stream.read()
  }
  private fun readHeaderLine(beforeRead: () -> Unit, stream: InputStream): String {
    val buffer = ByteArrayOutputStream()
    // A line may reach MAX_LINE + 1 bytes before this throws; only LF ends a line, and a trailing
    // CR is stripped.
    while (buffer.size() <= MAX_LINE) {
      when (val byte = readByte(beforeRead, stream)) {
        -1 -> throw EOFException("Incomplete HTTP header")
        '\n'.code -> return buffer.toString(Charsets.US_ASCII).trimEnd('\r')
        else -> buffer.write(byte)
      }
    }
    throw IllegalArgumentException("HTTP line too long")
  }
  private fun readExact(
    beforeRead: () -> Unit,
    stream: InputStream,
    buffer: ByteArrayOutputStream,
    count: Int,
  ) {
    // The check is against remaining capacity, so all chunks share one 32 KiB cap, and subtracting
    // avoids Int overflow; e.g. with 30000 bytes buffered, a 3000-byte chunk exceeds 2768 and
    // throws.
    if (count < 0 || count > MAX_BODY - buffer.size()) {
      throw IllegalArgumentException("HTTP body too large")
    }
    repeat(count) {
      val byte = readByte(beforeRead, stream)
      if (byte < 0) throw EOFException("Incomplete HTTP body")
      buffer.write(byte)
    }
  }
  @Throws(IOException::class)
  fun readResponse(input: InputStream, beforeRead: () -> Unit = {}): String {
    val status = readHeaderLine(beforeRead, input).split(' ', limit = 3)
    // Only status 200 is accepted, so "HTTP/1.1 204 No Content" is rejected; limit 3 keeps a
    // multi-word reason phrase in one piece.
    if (status.size < 2 || status[1].toIntOrNull() != 200) {
      throw IllegalArgumentException("OSCQuery HTTP error")
    }
    var length: Int? = null
    var chunked = false
    var headersBytes = 0
    while (true) {
      val line = readHeaderLine(beforeRead, input)
      // The 2 accounts for the stripped CRLF, and the blank terminating line is counted too.
      headersBytes += line.length + 2
      if (headersBytes > MAX_LINE) {
        throw IllegalArgumentException("HTTP headers too large")
      }
      if (line.isEmpty()) {
        break
      }
      val separator = line.indexOf(':')
      // Lines with no colon, or starting with one, are ignored rather than rejected.
      if (separator <= 0) {
        continue
      }
      val name = line.substring(0, separator).trim().lowercase(Locale.ROOT)
      val value = line.substring(separator + 1).trim()
      // If a header repeats, the last value wins.
      when (name) {
        "content-length" ->
          length =
            value.toIntOrNull()
              ?: throw IllegalArgumentException("Invalid HTTP length")
        "transfer-encoding" ->
          chunked =
            value.split(',').any { it.trim().equals("chunked", ignoreCase = true) }
      }
    }
    val output = ByteArrayOutputStream()
    // Chunked encoding takes precedence over any Content-Length.
    if (chunked) {
      while (true) {
        // Chunk sizes are hex, and extensions after ';' are dropped; e.g. "1a;x=y" gives 26.
        val size =
          readHeaderLine(beforeRead, input)
            .substringBefore(';')
            .trim()
            .toIntOrNull(16) ?: throw IllegalArgumentException("Invalid chunk")
        if (size == 0) {
          break
        }
        readExact(beforeRead, input, output, size)
        // Each chunk's data must be followed by an empty line.
        if (readHeaderLine(beforeRead, input).isNotEmpty()) {
          throw IllegalArgumentException("Invalid chunk ending")
        }
      }
    } else if (length != null) {
      readExact(beforeRead, input, output, length)
    } else {
      // No length and no chunking: read until the server closes the connection.
      while (true) {
        val byte = readByte(beforeRead, input)
        if (byte < 0) break
        // The check comes before the write, so exactly MAX_BODY bytes are allowed.
        if (output.size() >= MAX_BODY) {
          throw IllegalArgumentException("HTTP body too large")
        }
        output.write(byte)
      }
    }
    return output.toString(StandardCharsets.UTF_8.name())
  }
  @Throws(IOException::class, JSONException::class)
  fun query(host: InetAddress, port: Int): JSONObject {
    // A 3-second overall deadline, separate from the 1.5-second per-read timeout, bounds a server
    // that trickles bytes.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
    Socket().use { socket ->
      socket.connect(InetSocketAddress(host, port), 1500)
      socket.soTimeout = 1500
      socket.getOutputStream().write(
        (
            "GET /?HOST_INFO HTTP/1.0\r\n" +
                "Host: ${host.hostAddress}:$port\r\n" +
                "Connection: close\r\n\r\n"
            ).toByteArray(StandardCharsets.US_ASCII),
      )
      val body =
        readResponse(BufferedInputStream(socket.getInputStream())) {
          // This runs before each byte and turns an expired deadline or interrupt into
          // SocketTimeoutException.
          if (
              TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()) <= 0 ||
                  Thread.currentThread().isInterrupted
          ) {
            throw SocketTimeoutException()
          }
        }
      // This throws JSONException unless the body is a JSON object.
      return JSONObject(body)
    }
  }
}
