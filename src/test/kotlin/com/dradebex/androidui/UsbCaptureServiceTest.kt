/*
 * Robolectric tests of UsbCaptureService, driven through Screen helpers and a UsbReceiverStandIn
 * that is plugged in and unplugged. The first test follows one connection from plug-in to unplug
 * and checks the on-screen text, the localized log, the foreground notification and MainActivity's
 * shutdown request. The second feeds permission broadcasts to the service and checks its
 * connection state. The third calls isTarget directly on UsbDevice objects built by hand from
 * interfaces and endpoints.
 */
package com.dradebex.androidui

import android.app.Notification
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.IBinder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The capture service with the USB receiver stand-in: connecting, the trackers on screen, detach and permission. */
@RunWith(RobolectricTestRunner::class)
class UsbCaptureServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable because a test sets only the controllers it uses; stop() skips whichever stays
     * null.
     */
    private var service: ServiceController<UsbCaptureService>? = null
    private var receiver: UsbReceiverStandIn? = null

    @After
    fun stop() {
        // The receiver is unplugged before the service is destroyed, and the first test nulls it
        // after its own unplug so it is not unplugged twice.
        receiver?.unplug()
        service?.destroy()
    }

    /**
     * Reads the Robolectric shadow's last foreground notification; null when none was posted, and
     * it throws if no service was started.
     */
    private fun notificationText(): String? =
        shadowOf(service!!.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun startShowsTheReceiverAndItsTrackersUntilItIsDetached() {
        val activity = Screen.launch()
        service = Screen.startService()
        // Three tracker ids are listed, so the screen is expected to reach "3/15".
        receiver = UsbReceiverStandIn(activity, listOf(0, 7, 9)).also { it.plugIn() }
        // runUntil polls for up to 5000 ms; the screen texts are the failure message, so a timeout
        // shows what was displayed.
        assertTrue(Screen.texts(activity).toString(), Screen.runUntil(5_000) { "3/15" in Screen.texts(activity) })
        assertTrue("USB connected" in Screen.texts(activity))
        // The log line and the notification read in the UI's language.
        val connected = "USB connected · vendor bulk · decoding in background"
        assertTrue(connected in AppKeyLog.entries.value.map { localizedLogMessage(activity, it) })
        assertEquals(connected, notificationText())

        receiver!!.unplug()
        receiver = null
        assertTrue(Screen.texts(activity).toString(), Screen.runUntil(3_000) { "0/15" in Screen.texts(activity) })
        assertTrue("USB not connected" in Screen.texts(activity))
        assertEquals("Waiting for the Dradebex USB receiver", notificationText())
        // Nothing is written to a receiver that is gone.
        assertFalse(MainActivity.requestShutdown(activity, 0xFF))
    }

    @Test
    fun receiverOpensOnlyOnceItsPermissionIsGranted() {
        // Only the UsbDevice is taken; this receiver is never plugged in.
        val device = UsbReceiverStandIn(app).device
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // Registered without permission, so the service starts with the request still pending.
        usb.addOrUpdateUsbDevice(device, false)
        service = Screen.startService()
        val capture = service!!.get()
        assertTrue(capture.permissionPending)
        fun answer(granted: Boolean) {
            // The broadcast is limited to the app's package and carries the device and the answer
            // as UsbManager extras.
            app.sendBroadcast(
                Intent("com.dradebex.androidui.USB_PERMISSION").setPackage(app.packageName)
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
            )
            // Gives the service 200 ms to handle the broadcast before the asserts run.
            Screen.run(200)
        }
        answer(false)
        assertFalse(capture.permissionPending)
        assertNull(capture.connection)
        // The grant goes into the shadow UsbManager first, so opening the device can succeed once
        // the granted broadcast arrives.
        usb.addOrUpdateUsbDevice(device, true)
        answer(true)
        assertNotNull(capture.connection)
        assertTrue(MainActivity.isUsbTransportConnected())
    }

    @Test
    fun receiverIsAnyDeviceThatTheInterfaceFiltersAccept() {
        // Only created and never started, so isTarget runs with no device connected.
        service = Robolectric.buildService(UsbCaptureService::class.java).create()
        val capture = service!!.get()
        // Address 0x81 has the direction bit set (IN, endpoint 1); 0x02 is OUT endpoint 2; both
        // carry 64-byte bulk packets.
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val bulkOut = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val control = usbInterface(0, UsbConstants.USB_CLASS_COMM, 2)
        // CDC ACM: the control interface and a data interface with both bulk endpoints.
        assertTrue(capture.isTarget(device(control, usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, bulkIn, bulkOut))))
        // A CDC data interface with a bulk IN endpoint but no bulk OUT is rejected.
        assertFalse(capture.isTarget(device(control, usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, bulkIn))))
        // Any other class with a bulk IN endpoint is read as raw bulk; an interrupt-only HID device is not.
        assertTrue(capture.isTarget(device(usbInterface(0, UsbConstants.USB_CLASS_MASS_STORAGE, 6, bulkIn))))
        // An interrupt endpoint with an 8-byte packet and interval 10, so the HID interface has no
        // bulk endpoint at all.
        val interruptIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)
        assertFalse(capture.isTarget(device(usbInterface(0, UsbConstants.USB_CLASS_HID, 0, interruptIn))))
    }

    private fun usbInterface(id: Int, type: Int, subclass: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, 0, "interface", type, subclass, 0).apply { setEndpoints(arrayOf(*endpoints)) }

    /**
     * Every built device has one configuration holding all the given interfaces, and a serial
     * reader with a fixed answer.
     */
    private fun device(vararg interfaces: UsbInterface): UsbDevice {
        val configuration = UsbConfiguration(1, "device", 0x80, 50).apply { setInterfaces(arrayOf(*interfaces)) }
        val serial = object : IUsbSerialReader {
            override fun getSerial(packageName: String?): String = "0002"
            override fun asBinder(): IBinder? = null
        }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/003", 0, 0, 0, 0, 0, "maker", "device", "1.0",
            arrayOf(configuration), "0002", false, false, false, false, false,
        ).build(serial)
    }
}
