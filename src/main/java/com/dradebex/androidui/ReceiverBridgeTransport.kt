/*
 * Start, send and stop contract; send reports success as a Boolean.
 */
package com.dradebex.androidui

interface ReceiverBridgeTransport {
    fun start()
    fun send(bytes: ByteArray): Boolean
    fun stop()
}
