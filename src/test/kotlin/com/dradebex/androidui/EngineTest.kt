package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.batteryPercent
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity's companion over the engine stand-in: frames into node snapshots, and the WebSocket output. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Test
    fun frameHandedToTheEngineIsANodeOfTheSnapshots() {
        NativeEngine.clearNodes()
        val q = floatArrayOf(0.5f, 0.5f, -0.5f, 0.5f)
        val frame = NativeEngine.encodeNodeFrame(9, q, 80, 97, 12, 51, false, ByteArray(16) { it.toByte() })
        val corrupt = NativeEngine.encodeNodeFrame(10, q, 80, 97, 12, 51, false, ByteArray(16))
        corrupt[9]++
        // Noise, a frame with a bad checksum, then a good frame that straddles two USB chunks.
        val bytes = byteArrayOf(0x13, 0xAE.toByte()) + corrupt + frame
        NativeEngine.feed(bytes, 60)
        NativeEngine.feed(bytes.copyOfRange(60, bytes.size), bytes.size - 60)

        val snapshots = MainActivity.allNodeSnapshots()
        assertNull(readSensorNode(10, snapshots))
        val node = readSensorNode(9, snapshots)!!
        assertArrayEquals(q, node.quaternionWxyz, 1e-6f)
        assertEquals(80, batteryPercent(node))
        assertEquals(97f, node.quality)
        assertEquals(12, node.firmwareVersion)
        assertEquals(51f, node.magneticNorm)
    }

    @Test
    fun websocketOutputListensOnItsPortOnlyWhileEnabled() {
        val port = ServerSocket(0).use { it.localPort }
        // An OSC target that is no IPv4 address is refused before anything changes.
        assertFalse(MainActivity.applyCoreOutputConfiguration(true, port, true, "receiver.local", 9000, false, 0x3F))
        assertTrue(MainActivity.applyCoreOutputConfiguration(true, port, false, "127.0.0.1", 9000, false, 0x3F))
        assertTrue(MainActivity.isCoreWebsocketOpen())
        Socket("127.0.0.1", port).close()
        assertTrue(MainActivity.applyCoreOutputConfiguration(false, port, false, "127.0.0.1", 9000, false, 0x3F))
        assertFalse(MainActivity.isCoreWebsocketOpen())
    }
}
