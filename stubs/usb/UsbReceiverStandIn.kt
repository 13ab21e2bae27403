// Stand-in for the trackers' USB receiver dongle: a vendor-specific USB device (one interface, bulk
// IN and bulk OUT) plugged in through Robolectric's ShadowUsbManager. While the app has it open it
// streams, every periodMs, its version broadcast and one sample frame in the engine's frame format
// (NativeEngine.encodeNodeFrame) for each of its trackers that is on: an orientation that keeps
// turning while `moving`, battery, signal, firmware, magnetic field and chip id. It reads what the
// app writes to it (ShadowUsbDeviceConnection's outgoing data): every frame is kept in `commands`,
// and a 0x81 shutdown takes that tracker (0xFF: all) offline. Unplugging removes the device and
// broadcasts a detach. It is compiled with the tests only, because Robolectric is on the test class path only.
package com.dradebex.androidui

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.IBinder
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

class UsbReceiverStandIn(
    private val context: Context,
    val trackers: List<Int> = listOf(0, 1, 2, 3, 4, 7),
    private val periodMs: Long = 20L,
) {
    /** Trackers that send frames; a shutdown command removes them. */
    val online: MutableSet<Int> = ConcurrentHashMap.newKeySet<Int>().apply { addAll(trackers) }

    /** Every frame the app wrote to the receiver, in order. */
    val commands = CopyOnWriteArrayList<ByteArray>()

    /** The receiver's own firmware version, broadcast with every batch of frames. */
    @Volatile
    var receiverFirmware = 3

    /** While false the trackers hold still (gyro and heading calibrations need that). */
    @Volatile
    var moving = true

    private val taps = ConcurrentHashMap.newKeySet<Int>()
    private val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    @Volatile
    private var streamer: Thread? = null

    val device: UsbDevice = run {
        val receiver = UsbInterface(0, 0, "receiver", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        receiver.setEndpoints(
            arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            ),
        )
        val configuration = UsbConfiguration(1, "receiver", 0x80, 50)
        configuration.setInterfaces(arrayOf(receiver))
        val serial = object : IUsbSerialReader {
            override fun getSerial(packageName: String?): String = "0001"
            override fun asBinder(): IBinder? = null
        }
        UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0, 0, 0, 0, 0, "Dradebex", "receiver stand-in", "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false,
        ).build(serial)
    }

    /** Attaches the receiver with permission granted and starts streaming once the app opens it. */
    fun plugIn() {
        // One that a test before left plugged in would write into this test's connection.
        plugged?.takeIf { it !== this }?.unplug()
        plugged = this
        shadowOf(manager).addOrUpdateUsbDevice(device, true)
        val streaming = thread(start = false, isDaemon = true, name = "receiver-stand-in") { stream() }
        streamer = streaming
        streaming.start()
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Detaches the receiver: it stops streaming and the app hears a detach. */
    fun unplug() {
        if (plugged === this) plugged = null
        shadowOf(manager).removeUsbDevice(device)
        // The pipe's writes swallow an interrupt, so the streamer also ends once it is no longer the streamer.
        val stopping = streamer
        streamer = null
        stopping?.interrupt()
        stopping?.join(1_000)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The tracker reports one double tap in its next frame. */
    fun doubleTap(tracker: Int) {
        taps += tracker
    }

    private fun stream() {
        val started = System.nanoTime()
        var open: UsbDeviceConnection? = null
        var outgoing: InputStream? = null
        val received = ArrayList<Byte>()
        try {
            while (streamer === Thread.currentThread()) {
                Thread.sleep(periodMs)
                val connection = UsbCaptureService.instance?.connection
                if (connection !== open) {
                    open = connection
                    outgoing = null
                    received.clear()
                }
                if (connection == null) continue
                val seconds = if (moving) (System.nanoTime() - started) / 1e9 else 0.0
                val version = byteArrayOf(receiverFirmware.toByte(), (receiverFirmware shr 8).toByte())
                val info = NativeEngine.frame(NativeEngine.TYPE_RECEIVER_INFO, 0, version)
                val frames = online.sorted().fold(info) { bytes, id -> bytes + frame(id, seconds) }
                // Until the app has queued its first read there is nobody to receive the data.
                val delivered = runCatching { shadowOf(connection).writeIncomingData(frames) }.isSuccess
                if (delivered && outgoing == null) outgoing = shadowOf(connection).outgoingDataStream
                outgoing?.let { stream -> runCatching { readCommands(stream, received) } }
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun frame(id: Int, seconds: Double): ByteArray {
        // Turns about the vertical axis and tilts a little, each tracker in its own phase.
        val yaw = 0.6 * sin(2 * Math.PI * 0.2 * seconds + id)
        val pitch = 0.2 * sin(2 * Math.PI * 0.13 * seconds + id)
        val quaternion = floatArrayOf(
            (cos(yaw / 2) * cos(pitch / 2)).toFloat(),
            (cos(yaw / 2) * sin(pitch / 2)).toFloat(),
            (sin(yaw / 2) * sin(pitch / 2)).toFloat(),
            (sin(yaw / 2) * cos(pitch / 2)).toFloat(),
        )
        val minutes = (System.nanoTime() / 60e9).toInt()
        return NativeEngine.encodeNodeFrame(
            node = id,
            quaternion = quaternion,
            batteryPercent = (95 - id * 3 - minutes % 10).coerceAtLeast(5),
            signalPercent = 96 + ((System.nanoTime() / 1_000_000_000L + id) % 4).toInt(),
            firmware = 10,
            magneticMicrotesla = 45 + id,
            doubleTap = taps.remove(id),
            chipId = ByteArray(16) { (id * 16 + it + 1).toByte() },
        )
    }

    // Splits what the app wrote into frames; a shutdown takes trackers offline.
    private fun readCommands(stream: InputStream, received: ArrayList<Byte>) {
        val available = stream.available()
        if (available <= 0) return
        val chunk = ByteArray(available)
        received += chunk.copyOf(stream.read(chunk)).toList()
        while (received.size >= 6) {
            if (received[0] != 0xAE.toByte() || received[1] != 0xAE.toByte()) {
                received.removeAt(0)
                continue
            }
            val end = 6 + (received[4].toInt() and 0xFF)
            if (received.size < end) return
            val command = received.subList(0, end).toByteArray()
            received.subList(0, end).clear()
            commands += command
            if (command[2] == 0x81.toByte()) {
                val node = command[3].toInt() and 0xFF
                if (node == 0xFF) online.clear() else online.remove(node)
            }
        }
    }

    private companion object {
        @Volatile
        var plugged: UsbReceiverStandIn? = null
    }
}
