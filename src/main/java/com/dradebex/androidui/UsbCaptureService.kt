/*
 * Runs as a foreground service that holds one receiver source at a time, a claimed USB interface
 * or a network bridge, and streams its bytes through the bounded usbChunkQueue. A USB read thread
 * or the bridge listener fills the queue. The one thread registered in decodeThread drains it into
 * NativeEngine.feed. While a source is ready, syncReceiverTransportState points
 * NativeEngine.commandSink at sendToReceiver, so engine commands go back the same way. Double-tap
 * events become actions through the stored tap configuration, guarded by tapEventEpoch. Action and
 * heading calibrations run one at a time on calibrationWorker, and their state reaches the UI
 * through the companion's flows and volatile fields.
 */
package com.dradebex.androidui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Foreground service that owns the receiver: it reads the USB dongle (or the network bridge) into
 * usbChunkQueue, hands every chunk to the engine, and runs the double-tap rules and the
 * calibrations on the receiver's trackers.
 */
class UsbCaptureService : Service() {
    /**
     * Runs on the main looper; other threads post here, so bridge state, connection teardown and
     * calibration callbacks change on the main thread.
     */
    internal val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Set in onCreate and cleared first in onDestroy; the read and decode loops, scans, bridge
     * start and tap monitor all check it so nothing restarts after destruction.
     */
    internal val running = AtomicBoolean(false)
    /**
     * Holds up to 512 chunks; the USB read loop uses offer, so a full queue drops the new chunk
     * instead of blocking the reader.
     */
    internal val usbChunkQueue = ArrayBlockingQueue<ByteArray>(512)
    /**
     * Counts chunks dropped by the read loop because the queue was full.
     */
    internal val usbQueueDropCount = AtomicLong()

    /**
     * Non-null while bridging: scanAndConnect then opens no USB device, and sendToReceiver writes
     * to the bridge first.
     */
    @Volatile internal var receiverBridge: ReceiverBridgeTransport? = null
    /**
     * Zero means no source; connectedForMs then reports 0. openDevice stamps it and
     * closeConnection resets it.
     */
    @Volatile internal var usbConnectedAtElapsedMs = 0L
    @Volatile internal var selectedDevice: UsbDevice? = null
    /**
     * Its identity tells readLoop whether its connection is still the current one.
     */
    @Volatile internal var connection: UsbDeviceConnection? = null
    @Volatile private var transport: UsbTransport? = null
    @Volatile private var usbRequest: UsbRequest? = null
    /**
     * Only the thread stored here keeps decoding; storing a new one makes the previous decoder
     * exit within one poll.
     */
    @Volatile private var decodeThread: Thread? = null
    /**
     * Serialises bulk writes, since engine commands can come from more than one thread.
     */
    private val writeLock = Any()
    /**
     * True from the permission request until the result arrives; scans stop and calibration
     * requests queue meanwhile.
     */
    internal var permissionPending = false
    /**
     * Set by every start command; it keeps the service in the foreground.
     */
    internal var usbForegroundRequested = false
    /** A firmware update (receiver?, version) waiting for the USB permission. */
    internal var pendingFirmwareUpdate: Pair<Boolean, Int>? = null
    /**
     * While true, the notification shows offlineStatus in place of usbStatus.
     */
    internal var offlinePlaybackActive = false
    internal var offlineStatus = ""
    /**
     * The last text given to updateNotification, kept so the notification can be rebuilt later.
     */
    private var usbStatus = "等待 Dradebex USB 接收器"
    private val usbReceiver = UsbReceiver(this)
    private val offlineMonitor = UsbCaptureServiceOfflineStatusMonitor(this)
    private var hmdDiscovery: HmdOscDiscovery? = null
    /**
     * Passed, along with the activity's copy of the headset history, to HmdRecenterOscLog.
     */
    private val hmdHistory = HmdHistoryBuffer()
    private var pingResponder: BridgePingResponder? = null
    private lateinit var settings: UiSettingsStore

    /**
     * Guards tapMonitorScheduled, since refreshTapMonitor may be called from several threads.
     */
    internal val tapMonitorLock = Any()
    internal var tapMonitorScheduled = false
    /**
     * True only after a tap configuration has been pushed to a ready receiver;
     * invalidateTapSession clears it.
     */
    @Volatile internal var tapSessionReady = false
    @Volatile internal var tapConfiguration = TapConfiguration()
    internal val tapAppliedConfigurations = TapAppliedConfigurations()
    /**
     * Bumped by every session invalidation and every reload; a tap rule carries the epoch it was
     * dispatched with and counts only while the epochs match.
     */
    internal val tapEventEpoch = AtomicLong()
    private val tapMonitor = UsbCaptureServiceDoubleTapMonitor(this)
    private var tapCuePlayer: TapCuePlayer? = null

    /**
     * A single thread, so action and heading calibrations never overlap.
     */
    private val calibrationWorker = Executors.newSingleThreadExecutor()
    /**
     * Pairs of (run, cancel), served first-in first-out once the receiver has settled.
     */
    private val pendingCalibrations = ArrayDeque<Pair<() -> Unit, (String) -> Unit>>()
    /**
     * The sensor calibration in progress; finish callbacks for any other kind are ignored.
     */
    private var sensorKind: String? = null
    /**
     * Tracker identities taken when a sensor calibration starts, used to store acceleration scales
     * when it ends.
     */
    private var identitiesBefore: List<SensorIdentity>? = null

    // Bridge and tap settings take effect as soon as a page stores them.
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when {
            // Not forced, so only trackers whose settings changed are sent the new configuration.
            key == "calibration.tap_assignment.v2" -> reloadTapConfiguration(false)
            // Every bridge setting restarts the bridge except the generated room. bridgeRoom
            // writes that key while the bridge is starting, so reacting to it would restart the
            // bridge again.
            key != null && key.startsWith("capture.bridge.") && key != "capture.bridge.generated_room" -> {
                // Announced, so the bridge state, tap session and engine sink are reset before the
                // new source starts.
                stopBridge(announce = true)
                // Bridging and USB are exclusive, so the setting decides which source to bring up.
                if (bridgeEnabled(this)) startBridge() else scanAndConnect()
            }
        }
    }

    /**
     * The service cannot be bound; clients reach it through the companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The order matters: running and instance must be set before startBridge or scanAndConnect,
     * which return early while running is false.
     */
    override fun onCreate() {
        super.onCreate()
        running.set(true)
        instance = this
        settings = UiSettingsStore(this)
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        // Receives attach, detach and its own permission result; not exported, so other apps
        // cannot send these to it.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        settings.registerListener(settingsListener)
        tapCuePlayer = TapCuePlayer.create(this)
        // Only loaded here; it is pushed to the trackers when openDevice reloads it with a ready
        // receiver.
        tapConfiguration = TapAssignmentStore(this).load()
        // The engine may finish a calibration on its own thread, so the result is handled on the
        // main thread.
        NativeEngine.calibrationFinished = { kind, ok -> statusHandler.post { sensorCalibrationFinished(kind, ok) } }
        hmdDiscovery = HmdOscDiscovery(this, UsbCaptureServiceOnCreateHmdListener(this)).also { it.start() }
        // Schedules the first tap-monitor run at once.
        refreshTapMonitor(0L)
        if (bridgeEnabled(this)) startBridge() else scanAndConnect()
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        usbForegroundRequested = true
        if (intent?.action == ACTION_OFFLINE_PLAYBACK) {
            offlinePlaybackActive = true
            // Removing before posting leaves exactly one queued run of the offline monitor.
            statusHandler.removeCallbacks(offlineMonitor)
            statusHandler.post(offlineMonitor)
        }
        // Now that foreground is requested, this shows the notification and enters the foreground.
        refreshForegroundState()
        scanAndConnect()
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so the loops stop and late scans or bridge starts do nothing.
        running.set(false)
        instance = null
        // A null token removes every pending post, including delayed calibration retries and the
        // tap monitor.
        statusHandler.removeCallbacksAndMessages(null)
        settings.unregisterListener(settingsListener)
        // unregisterReceiver throws for a receiver that is not registered; that failure is
        // ignored.
        runCatching { unregisterReceiver(usbReceiver) }
        hmdDiscovery?.stop()
        stopBridge(announce = true)
        BridgeLog.stop()
        // Also cancels queued calibrations with the disconnect reason; any left afterwards get the
        // stop reason below.
        closeConnection()
        cancelPendingCalibrations("采集服务已停止，校准请求已取消")
        // Interrupts a calibration still running on the worker; a heading run catches the
        // interrupt and reports itself stopped.
        calibrationWorker.shutdownNow()
        NativeEngine.calibrationFinished = null
        tapCuePlayer?.close()
        super.onDestroy()
    }

    // ---- USB receiver ----

    internal fun getDevice(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above, the typed overload replaces the deprecated one used below.
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    /** The first interface pair that the CDC, vendor and any-bulk filters accept, in that order. */
    private fun transportFor(device: UsbDevice): UsbTransport? {
        // Tries the filters in order and, within one filter, the interfaces in order. It returns
        // the first transport a factory builds, so a device that has both a CDC control interface
        // and a vendor bulk interface gets the CDC transport.
        val interfaces = (0 until device.interfaceCount).map(device::getInterface)
        val pairs = listOf<Pair<(UsbInterface) -> Boolean, (UsbInterface) -> UsbTransport?>>(
            CdcControlFilter to CdcTransportFactory(interfaces),
            VendorBulkFilter to VendorBulkTransportFactory,
            AnyBulkFilter to AnyBulkTransportFactory,
        )
        return pairs.firstNotNullOfOrNull { (filter, factory) ->
            interfaces.filter(filter).firstNotNullOfOrNull(factory)
        }
    }

    /**
     * Builds a transport only to test for one; openDevice builds its own again.
     */
    internal fun isTarget(device: UsbDevice): Boolean = transportFor(device) != null

    internal fun scanAndConnect() {
        // No scan while stopped, while connected, while a permission answer is pending or while
        // bridging.
        if (!running.get() || connection != null || permissionPending || receiverBridge != null) return
        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        // The first attached device that any filter accepts; others are ignored.
        val device = manager.deviceList.values.firstOrNull(::isTarget)
        if (device == null) {
            updateNotification("等待 Dradebex USB 接收器")
            return
        }
        if (manager.hasPermission(device)) {
            openDevice(device)
            return
        }
        // Set before the request, so further scans do not ask again; usbReceiver handles the
        // answer sent to ACTION_USB_PERMISSION.
        permissionPending = true
        updateNotification("等待 USB 权限")
        // The intent is restricted to this package, and it is mutable because UsbManager adds the
        // device and grant to it before sending.
        val permission = PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(packageName),
            PendingIntent.FLAG_MUTABLE,
        )
        manager.requestPermission(device, permission)
    }

    internal fun openDevice(device: UsbDevice) {
        // Closing first releases any previous interfaces and makes its read loop exit, since the
        // connection it holds is no longer current.
        closeConnection()
        val interfaces = (0 until device.interfaceCount).map(device::getInterface)
        Log.i(TAG, "Opening ${device.deviceName} interfaces=${interfaces.joinToString(transform = UsbCaptureServiceOpenDeviceInterfaceLabel)}")
        val next = transportFor(device)
        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        val opened = next?.let { manager.openDevice(device) }
        // Every interface the transport names must be claimed, forcing the kernel driver off; one
        // refusal closes the device, and the scan is not retried here.
        if (next == null || opened == null || !next.claimed.all { opened.claimInterface(it, true) }) {
            opened?.close()
            updateNotification("无法打开 USB 接收器")
            return
        }
        // DTR and RTS on, so a CDC receiver starts streaming.
        next.cdcControl?.let { opened.controlTransfer(0x21, 0x22, 0x03, it.id, null, 0, 1000) }
        // Drops chunks left over from a previous source before the new stream starts.
        usbChunkQueue.clear()
        selectedDevice = device
        transport = next
        // The connection is published last, after the transport and device, because readLoop reads
        // the connection first and then the transport.
        connection = opened
        usbConnectedAtElapsedMs = SystemClock.elapsedRealtime()
        // A new read thread for each connection; it exits by itself once this connection is closed
        // or replaced.
        thread(name = "DradebexUsbRead", block = UsbCaptureServiceOpenDeviceReadLoop(this))
        startDecodeThread(UsbCaptureServiceOpenDeviceDecodeLoop(this))
        AppKeyLog.success("USB 已连接 · ${next.label} · 后台解码中")
        updateNotification("USB 已连接 · ${next.label} · 后台解码中")
        // The engine writes through the receiver from here on, so the trackers' tap settings reach it.
        syncReceiverTransportState()
        // Invalidating, then draining the engine's pending taps, discards taps from before this
        // session so they trigger no actions.
        invalidateTapSession()
        consumeTapEvents()
        // Forced, so every tracker is sent its settings again on the new connection.
        reloadTapConfiguration(true)
        // Queued calibrations now start, once the connection has settled.
        runNextCalibrationIfReady()
    }

    internal fun closeConnection() {
        // Returns at once when nothing is open, so repeated detaches and read failures are
        // harmless.
        val opened = connection ?: return
        // Cleared before anything else, so the read loop stops and isUsbReady is already false for
        // syncReceiverTransportState below.
        connection = null
        transport?.claimed?.forEach { opened.releaseInterface(it) }
        transport = null
        selectedDevice = null
        opened.close()
        usbRequest?.close()
        usbConnectedAtElapsedMs = 0L
        usbChunkQueue.clear()
        invalidateTapSession()
        // Queued calibrations cannot run without the receiver, so each one's cancel callback hears
        // this reason.
        cancelPendingCalibrations("USB 接收器已断开，校准请求已取消")
        AppKeyLog.warning("USB 接收器已断开")
        syncReceiverTransportState()
        updateNotification("USB 接收器已断开")
    }

    /** Bulk IN into usbChunkQueue until the connection is closed or replaced. */
    internal fun readLoop() {
        // Captures the connection it serves; the loop below ends as soon as another connection (or
        // none) is current.
        val opened = connection ?: return
        val input = transport?.input ?: return
        val request = UsbRequest()
        // If the request cannot be set up, the thread just ends.
        if (!request.initialize(opened, input)) return
        usbRequest = request
        // At least 64 bytes: a 512-byte endpoint keeps 512, while a 16-byte one is read into 64.
        val buffer = ByteBuffer.allocate(input.maxPacketSize.coerceAtLeast(64))
        try {
            while (running.get() && connection === opened) {
                buffer.clear()
                // Queues one read and waits for it; a failed queue, or a wait that returns another
                // request or null, ends the loop.
                if (!request.queue(buffer) || opened.requestWait() !== request) break
                // Only the bytes received are copied, empty completions are skipped, and a full
                // queue drops the chunk and counts it.
                if (buffer.position() > 0 && !usbChunkQueue.offer(buffer.array().copyOf(buffer.position()))) {
                    usbQueueDropCount.incrementAndGet()
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "USB read stopped", error)
        } finally {
            // Clears the shared field only if no newer request has replaced it.
            if (usbRequest === request) usbRequest = null
            request.close()
        }
        // A receiver that stopped answering is closed like a detach.
        statusHandler.post { if (connection === opened) closeConnection() }
    }

    private fun startDecodeThread(body: () -> Unit) {
        // Set before it starts: the loop runs only while it is the current decoder.
        val decoder = Thread(body, "DradebexDecode")
        // Stored before start, so the new thread's first identity check already passes and the
        // previous decoder's fails.
        decodeThread = decoder
        decoder.start()
    }

    /** Hands queued chunks to the engine while this thread is the current decoder. */
    internal fun decodeLoop() {
        val self = Thread.currentThread()
        try {
            while (running.get() && decodeThread === self) {
                // The 200 ms timeout lets an idle decoder recheck running and its own identity at
                // least five times a second.
                val chunk = usbChunkQueue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                NativeEngine.feed(chunk, chunk.size)
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun sendToReceiver(bytes: ByteArray) {
        // The bridge wins when present, so engine commands never go to a USB device while
        // bridging.
        receiverBridge?.let {
            it.send(bytes)
            return
        }
        val opened = connection ?: return
        val output = transport?.output ?: return
        // Bulk OUT with a 1,000 ms timeout; with neither source the bytes are simply not sent.
        synchronized(writeLock) { opened.bulkTransfer(output, bytes, bytes.size, 1000) }
    }

    /**
     * Ready means an open USB connection, or a bridge that has reached RECEIVING; a bridge that is
     * only starting does not count.
     */
    internal fun isUsbReady(): Boolean =
        connection != null || mutableBridgeState.value.status == BridgeStatus.RECEIVING

    /** The engine writes to the receiver only while a USB or bridged receiver delivers data. */
    internal fun syncReceiverTransportState() {
        val ready = isUsbReady()
        // The engine gets a sink only while a source is ready, so commands are never queued toward
        // a missing receiver.
        NativeEngine.commandSink = if (ready) ::sendToReceiver else null
        if (!ready) {
            // The engine drops a running calibration with the nodes; the prompt hears it failed.
            NativeEngine.clearNodes()
            // Tells the pending sensor prompt that its calibration failed, since the engine
            // dropped it with the nodes.
            sensorKind?.let { sensorCalibrationFinished(it, false) }
        }
        // The foreground notification follows readiness, so it is refreshed on every change.
        refreshForegroundState()
    }

    // ---- notification ----

    internal fun updateNotification(text: String) {
        // Stored even while not in the foreground, so the text is shown once the service enters
        // it.
        usbStatus = text
        refreshForegroundState()
    }

    internal fun refreshForegroundState() {
        // After onDestroy nothing is posted or shown.
        if (!running.get()) return
        // With no start request, offline playback or bridge, the service leaves the foreground and
        // removes its notification.
        if (!usbForegroundRequested && !offlinePlaybackActive && receiverBridge == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            return
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Created on every refresh; creating a channel that already exists does not add a second
        // one.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Dradebex", NotificationManager.IMPORTANCE_LOW),
        )
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Dradebex")
            .setContentText(blueLocalizedForApp(this, if (offlinePlaybackActive) offlineStatus else usbStatus))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Declared as a connected-device service, matching the USB and bridge work it keeps
        // running.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
    }

    // ---- HMD ----

    internal fun logHmdRecenterOscState(state: HmdState) {
        // Passes the experiment setting with the state; the history buffer is filled from the
        // activity's copy.
        HmdRecenterOscLog.observe(this, settings.getBoolean(UiSettingsStore.KEY_HMD_RECENTER_EXPERIMENT, false), state)
        HmdRecenterOscLog.observeHistory(this, hmdHistory, MainActivity.copyHmdHistory(hmdHistory))
    }

    // ---- bridge ----

    private fun startBridge() {
        // Returns when stopped or already bridging, and closes USB first, so only one source is
        // ever live.
        if (!running.get() || receiverBridge != null) return
        closeConnection()
        BridgeLog.start()
        // The listeners are built before the bridge exists, so they share this reference; element
        // is set in both branches before start is called.
        val bridge = Ref.ObjectRef<ReceiverBridgeTransport>()
        val onData = BridgeChunkListener(this, bridge)
        val onStatus = BridgeStatusListener(this, bridge)
        val onBitrate = StartBridgeBitrateUpdate(this, bridge)
        val onStats = StartBridgeStatsUpdate(this, bridge)
        // Latency may arrive on a network thread, so the state copy is made on the main thread.
        val onLatency = { ms: Double ->
            statusHandler.post { mutableBridgeState.value = mutableBridgeState.value.copy(latencyMs = ms) }
            Unit
        }
        // The discovery address defaults to the limited broadcast address and the port defaults to
        // 19802.
        val discovery = InetAddress.getByName(settings.getString("capture.bridge.discovery_address", "255.255.255.255"))
        val discoveryPort = settings.getInt("capture.bridge.discovery_port", 19802)
        if (settings.getBoolean(UiSettingsStore.KEY_BRIDGE_P2P, false)) {
            // The broker list is a comma-separated setting, trimmed and without blanks: "x, ,y"
            // becomes [x, y].
            BridgeSignalStatus.reset(
                settings.getString("capture.bridge.brokers", BridgeSignalStatus.DEFAULT_HOSTS.joinToString(","))
                    .split(',').map(String::trim).filter(String::isNotEmpty),
            )
            // STUN entries go through socketAddress, and entries that do not parse are dropped.
            bridge.element = P2pReceiverBridge(
                room = bridgeRoom(),
                stunServers = settings.getString("capture.bridge.stun_servers", "")
                    .split(',').map(String::trim).filter(String::isNotEmpty).mapNotNull(::socketAddress),
                lanNetwork = lanNetwork(),
                lanBroadcast = discovery,
                onData = onData,
                onStatus = onStatus,
                onLog = StartBridgeLogCallback(this, bridge),
                onBitrate = onBitrate,
                onStats = onStats,
                onLatency = onLatency,
            )
        } else {
            // The LAN bridge listens on the stored data and command ports and announces itself at
            // the discovery address.
            bridge.element = ReceiverBridge(
                port = settings.getInt(UiSettingsStore.KEY_BRIDGE_PORT, UiSettingsStore.DEFAULT_BRIDGE_PORT),
                commandPort = settings.getInt(UiSettingsStore.KEY_BRIDGE_COMMAND_PORT, UiSettingsStore.DEFAULT_BRIDGE_COMMAND_PORT),
                onData = onData,
                onStatus = onStatus,
                discoveryAddress = discovery,
                discoveryPort = discoveryPort,
                onBitrate = onBitrate,
                onStats = onStats,
            )
            // Latency is pinged on the LAN only; the P2P transport times its own in-band pings.
            pingResponder = BridgePingResponder(
                port = settings.getInt("capture.bridge.ping_port", 19802),
                replyPort = discoveryPort,
                target = StartBridgeReceiverAddress(this),
                onLatency = onLatency,
                onError = BridgeLatencyListener,
            ).also { it.start() }
        }
        // Published before start, so sendToReceiver and scanAndConnect see the bridge from its
        // first callback on.
        receiverBridge = bridge.element
        // The UI shows STARTING until the bridge's status listener reports otherwise.
        mutableBridgeState.value = BridgeState(BridgeStatus.STARTING)
        BridgeLog.add(R.string.bridge_starting)
        // Replaces any USB decoder; the bridge's decode loop becomes the current decoder.
        startDecodeThread(StartBridgeDecodeLoop(this))
        // Started last, after state, log and decoder are in place, so its first data or status has
        // somewhere to go.
        bridge.element.start()
        // A bridge alone keeps the service in the foreground.
        refreshForegroundState()
    }

    internal fun stopBridge(announce: Boolean) {
        val bridge = receiverBridge ?: return
        // Cleared first, so sendToReceiver and the readiness check stop using the bridge while it
        // shuts down.
        receiverBridge = null
        pingResponder?.stop()
        pingResponder = null
        bridge.stop()
        // Without announce, the published state, session and engine sink are left as they are.
        if (!announce) return
        val previous = mutableBridgeState.value.status
        mutableBridgeState.value = BridgeState()
        BridgeLog.add(R.string.bridge_off)
        // Only a bridge that was delivering data leaves a tap session, timestamp, queued chunks
        // and calibrations to clear.
        if (previous == BridgeStatus.RECEIVING) {
            invalidateTapSession()
            usbConnectedAtElapsedMs = 0L
            usbChunkQueue.clear()
            cancelPendingCalibrations("接收器桥接已关闭，校准请求已取消")
        }
        // Run even when nothing was received, so the engine sink and foreground state follow the
        // stopped bridge.
        syncReceiverTransportState()
    }

    /**
     * With random rooms off, the stored room is used. Otherwise a valid stored generated room is
     * reused if its format matches the legacy setting. If not, a new code is generated and stored:
     * with legacy on, a stored non-legacy code is replaced by a new six-digit one.
     */
    private fun bridgeRoom(): String {
        val legacy = settings.getBoolean(UiSettingsStore.KEY_BRIDGE_LEGACY_ROOM, false)
        if (!settings.getBoolean(UiSettingsStore.KEY_BRIDGE_RANDOM_ROOM, true)) {
            return P2pRoomCode.normalize(settings.getString(UiSettingsStore.KEY_BRIDGE_ROOM, ""))
        }
        val generated = P2pRoomCode.normalize(settings.getString(UiSettingsStore.KEY_BRIDGE_GENERATED_ROOM, ""))
        if (P2pRoomCode.isValid(generated) && P2pRoomCode.isLegacy(generated) == legacy) return generated
        return (if (legacy) P2pRoomCode.generateSixDigits() else P2pRoomCode.generate())
            .also { settings.putString(UiSettingsStore.KEY_BRIDGE_GENERATED_ROOM, it) }
    }

    private fun socketAddress(text: String): InetSocketAddress? {
        // The port follows the last colon: "host:3478" gives port 3478, while text with no colon
        // or a non-number port gives null.
        val port = text.substringAfterLast(':', "").toIntOrNull() ?: return null
        // Any failure to build the address, such as port 70000, gives null, so the entry is
        // dropped.
        return runCatching { InetSocketAddress(text.substringBeforeLast(':'), port) }.getOrNull()
    }

    /**
     * The first non-VPN network with Wi-Fi or Ethernet transport; no such network, no connectivity
     * service or a thrown lookup gives null.
     */
    private fun lanNetwork() = (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { manager ->
        runCatching {
            manager.allNetworks.firstOrNull { network ->
                val capabilities = manager.getNetworkCapabilities(network)
                capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }
        }.getOrNull()
    }

    // ---- double taps ----

    internal fun consumeTapEvents(): Int = NativeEngine.consumeTapEvents()

    internal fun invalidateTapSession() {
        // Not ready until the next reload pushes the configuration again.
        tapSessionReady = false
        // Bumping the epoch invalidates any tap rule already dispatched, so it will not run
        // against a changed session.
        tapEventEpoch.incrementAndGet()
        // Forgets what each tracker was sent, so the next reload sends everything.
        tapAppliedConfigurations.invalidate()
    }

    /** Loads the stored assignment and pushes changed double-tap settings to the trackers. */
    internal fun reloadTapConfiguration(force: Boolean) {
        val previous = tapConfiguration
        val next = TapAssignmentStore(this).load()
        // Stored even without a receiver, so rules match the new configuration at once and it is
        // pushed on the next connection.
        tapConfiguration = next
        if (force) tapAppliedConfigurations.invalidate()
        if (!isUsbReady()) {
            tapSessionReady = false
            return
        }
        // Events already pending in the engine are drained, and only those the change does not
        // affect are kept.
        val retained = TapEvents.retainUnaffected(consumeTapEvents(), previous, next)
        // A new epoch for the new configuration; rules dispatched under the old one stop counting.
        val epoch = tapEventEpoch.incrementAndGet()
        // The configurer takes a tracker mask: bit n for node n.
        val failed = tapAppliedConfigurations.apply(next) { node, desired -> TapDoubleTapConfigurer(1 shl node, desired) }
        // Published for the tap page as the trackers whose configuration was rejected.
        mutableTapStatus.value = TapConfigurationStatus(failed)
        tapSessionReady = true
        // Kept events run under the new epoch, so the change does not lose them.
        if (retained != 0) dispatchTapEvents(retained, epoch)
    }

    internal fun refreshTapMonitor(delayMs: Long) {
        synchronized(tapMonitorLock) {
            // At most one monitor run is pending; further calls do nothing until the flag is
            // cleared again.
            if (tapMonitorScheduled || !running.get()) return
            tapMonitorScheduled = true
        }
        statusHandler.postDelayed(tapMonitor, delayMs)
    }

    internal fun dispatchTapEvents(events: Int, epoch: Long) {
        // events is a bit mask; the ids emitted are those from 0 to 14 that TapEvents.contains
        // finds in it.
        if (events == 0) return
        // tryEmit cannot fail here: the buffer drops its oldest entry when full.
        mutableTappedIds.tryEmit((0 until 15).filter { TapEvents.contains(events, it) })
        // While the tap page is open, taps only light its tiles.
        if (tapTestOnly) return
        // No matching rule, no action; the tiles above are still lit.
        val rules = TapEvents.matchingRules(events, tapConfiguration)
        if (rules.isEmpty()) return
        // One action is chosen to sound the state cue; only the rule with that action plays it
        // when it runs.
        val stateSoundAction = tapStateSoundAction(rules.map { it.action })
        // The runner works through the rules in order. For each rule it checks validity and the
        // busy state, and reports a skip or failure through the callbacks. Accepted rules are
        // handed to dispatchTapEventsSubmit.
        TapOrderedRuleRunner(
            rules,
            valid = UsbCaptureServiceDispatchTapEventsValid(this, epoch),
            busy = UsbCaptureServiceDispatchTapEventsBusy(this),
            skippedBusy = UsbCaptureServiceDispatchTapEventsSkippedBusy(this),
            failed = UsbCaptureServiceDispatchTapEventsFailed(this),
            post = UsbCaptureServiceDispatchTapEventsPost(this),
            submit = UsbCaptureServiceDispatchTapEventsSubmit(this, epoch, stateSoundAction),
        ).start()
    }

    /**
     * A rule runs only while the service runs, the tap page is closed, the epoch is unchanged, the
     * rule is still configured and its tracker is enabled.
     */
    internal fun tapRuleStillValid(epoch: Long, rule: TapRule): Boolean =
        running.get() && !tapTestOnly && epoch == tapEventEpoch.get() && rule in tapConfiguration.rules &&
            tapConfiguration.nodes.getOrNull(rule.nodeId)?.enabled == true

    /**
     * Busy while an action calibration, an unfinished heading run, an engine calibration or a
     * pending sensor prompt exists.
     */
    internal fun tapActionsBusy(): Boolean =
        actionSession != null || heading?.finished == false || NativeEngine.calibrationBusy() ||
            SensorCalibrationPrompt.hasPending()

    internal fun dispatchTapEventsSubmit(epoch: Long, stateSoundAction: TapAction?, rule: TapRule, done: () -> Unit) {
        // Feedback names only the tracker that owns this rule.
        val source = listOf(rule.nodeId)
        val valid = UsbCaptureServiceDispatchTapEventsSubmitValid(this, epoch, rule)
        val report = UsbCaptureServiceDispatchTapEventsSubmitReport(valid, this, source, rule, done)
        val state: Boolean
        // Calibrations, heading and origin reset return early and play no state cue; the toggles
        // fall through with the new state for the cue.
        when (rule.action) {
            TapAction.CALIBRATE_POSE, TapAction.CALIBRATE_ADVANCED -> {
                MainActivity.requestActionPoseCalibration(
                    this,
                    rule.action == TapAction.CALIBRATE_ADVANCED,
                    valid,
                    UsbCaptureServiceDispatchTapEventsSubmitCalibrationReport(valid, this, source, rule, done),
                )
                return
            }
            TapAction.HEADING_RESET, TapAction.HEADING_SYNC -> {
                // Heading reset and sync both start the same heading run; it is refused while
                // another run or calibration is active.
                report(if (requestPcHeadingCalibration(this)) CalibrationRequestResult.SUBMITTED else CalibrationRequestResult.FAILED)
                return
            }
            TapAction.RESET_ORIGIN -> {
                MainActivity.resetOutputOrigin()
                report(CalibrationRequestResult.SUBMITTED)
                return
            }
            TapAction.OSC_TOGGLE -> {
                // OSC defaults to on, so the first toggle with nothing stored turns it off.
                state = !settings.getBoolean(UiSettingsStore.KEY_OSC_ENABLED, true)
                settings.putBoolean(UiSettingsStore.KEY_OSC_ENABLED, state)
                TapActionDispatcher.configureOsc(this, state)
                report(CalibrationRequestResult.SUBMITTED)
            }
            TapAction.RECORDING_TOGGLE -> {
                // Success means a non-null result from starting, or a non-negative one from
                // stopping.
                state = !MainActivity.isRecording()
                val ok = if (state) {
                    // Recordings go to the app's external files directory, or to one under
                    // internal storage when that is unavailable.
                    MainActivity.startRecording(getExternalFilesDir("recordings") ?: File(filesDir, "recordings")) != null
                } else {
                    MainActivity.stopRecording() >= 0L
                }
                report(if (ok) CalibrationRequestResult.SUBMITTED else CalibrationRequestResult.FAILED)
            }
            TapAction.OFFLINE_TOGGLE -> {
                // Playback is requested on unless the third offline statistic equals 1; a missing
                // statistic requests on.
                state = MainActivity.offlineStats()?.getOrNull(2) != 1L
                MainActivity.requestOfflinePlayback(this, state)
                report(CalibrationRequestResult.SUBMITTED)
            }
            else -> {
                // Every other action is an output toggle; the state is read back after the toggle,
                // so the cue follows what actually took effect.
                val ok = TapActionDispatcher.toggleOutput(this, rule.action)
                state = TapActionDispatcher.outputToggleEnabled(this, rule.action)
                report(if (ok) CalibrationRequestResult.SUBMITTED else CalibrationRequestResult.FAILED)
            }
        }
        // The cue sounds on for a toggle turned on and off for one turned off.
        if (rule.action == stateSoundAction) tapCuePlayer?.play(state)
    }

    internal fun reportTapAction(nodes: List<Int>, action: TapAction, accepted: Boolean) {
        val label = AppLanguage.string(this, action.labelResource())
        // Nodes are joined with commas, e.g. [2, 5] gives "2, 5", and a rejected action uses the
        // not-run text.
        val message = AppLanguage.string(this, if (accepted) R.string.tap_feedback else R.string.tap_feedback_not_run, nodes.joinToString(), label)
        mutableTapFeedback.value = TapFeedback(nodes, message)
        // Also posted as a notice, as a warning when the action did not run.
        AppNotices.post(message, warning = !accepted)
    }

    // ---- calibrations ----

    private fun connectedForMs(): Long =
        if (usbConnectedAtElapsedMs == 0L) 0L else SystemClock.elapsedRealtime() - usbConnectedAtElapsedMs

    /** Online trackers with their current merge mode (snapshot float 22), by id. */
    private fun nodeStatuses(): List<CalibrationNodeStatus> {
        val snapshots = MainActivity.allNodeSnapshots()
        // Node ids 0 to 14 are read from the shared snapshot array of 50 floats per node, so node
        // 3's merge mode is at index 172; offline nodes are skipped.
        return (0 until 15).mapNotNull { readSensorNode(it, snapshots) }
            .map { CalibrationNodeStatus(it.id, it.quality, it.firmwareVersion, snapshots!![it.id * 50 + 22].toInt()) }
            .sortedWith(UsbCaptureServiceConfigureAhrsModesSortedBy())
    }

    /** Requests wait while the receiver is still being granted or settling. */
    private fun queueOrRun(run: () -> Unit, cancel: (String) -> Unit) {
        // A request waits while permission is pending, or while a ready receiver is younger than
        // the settle time. Otherwise it runs at once, and with no receiver at all its own
        // preflight reports the error.
        if (permissionPending || (isUsbReady() && connectedForMs() < CalibrationPreflight.CONNECTION_SETTLE_MS)) {
            pendingCalibrations.addLast(run to cancel)
            runNextCalibrationIfReady()
        } else {
            run()
        }
    }

    internal fun runNextCalibrationIfReady() {
        // Nothing runs while the queue is empty or no receiver is ready; the request stays queued
        // until a connection calls this again.
        if (pendingCalibrations.isEmpty() || !isUsbReady()) return
        // For example, a connection 1,200 ms old with a settle time of 3,000 ms re-checks after
        // 1,800 ms.
        val wait = CalibrationPreflight.CONNECTION_SETTLE_MS - connectedForMs()
        if (wait > 0L) {
            statusHandler.postDelayed({ runNextCalibrationIfReady() }, wait)
            return
        }
        // The oldest request runs; the recursion then runs the rest without waiting, since the
        // wait is already over.
        pendingCalibrations.removeFirst().first()
        runNextCalibrationIfReady()
    }

    internal fun cancelPendingCalibrations(reason: String) {
        if (pendingCalibrations.isEmpty()) return
        // The queue is copied and cleared before the callbacks run, so a callback that queues a
        // new request keeps it.
        val cancelled = pendingCalibrations.toList()
        pendingCalibrations.clear()
        // One notice for the batch, then each request's own cancel callback.
        setCalibrationNotice(reason)
        cancelled.forEach { it.second(reason) }
    }

    private fun submitAction(advanced: Boolean, valid: () -> Boolean, complete: (CalibrationRequestResult) -> Unit) {
        // The checks run in order (still wanted, not busy, preflight passes), each one answering
        // through complete.
        if (!valid()) return complete(CalibrationRequestResult.CANCELLED)
        if (tapActionsBusy()) return complete(CalibrationRequestResult.BUSY)
        val options = CalibrationOptionsSnapshot.fromStore(settings)
        val nodes = nodeStatuses()
        val error = CalibrationPreflight.actionPoseError(isUsbReady(), connectedForMs(), nodes, options)
        if (error != null) {
            AppKeyLog.error("动作校准未开始：$error")
            setCalibrationNotice(error)
            return complete(CalibrationRequestResult.FAILED)
        }
        val ids = nodes.map { it.id }.toSet()
        // Arm stages are planned when a logical node in 9 to 14 or any shoulder node is present.
        val armsPresent = CalibrationPreflight.logicalNodeIds(ids, options).any { it in 9..14 } ||
            CalibrationPreflight.shoulderNodeIds(ids, options).isNotEmpty()
        val stages = ActionCalibrationPlan.poseStages(armsPresent, options.needsBPose(advanced))
        val session = ActionCalibrationSession()
        // Set before the worker starts, so tapActionsBusy and a second request see the run at
        // once.
        actionSession = session
        // Clears the height result of any earlier run.
        height = HmdCalibrationHeight()
        calibrationWorker.execute { runActionCalibration(session, stages, nodes, options) }
        complete(CalibrationRequestResult.SUBMITTED)
    }

    /**
     * Waits for the trackers' signal, then walks the poses: each one's prompt, a countdown of the
     * prepare seconds with its cues (adaptive: a wait until the trackers hold still) and the engine's
     * capture of the pose (the A-Pose also takes the headset eye height); the engine then applies them. The merge modes set for the run are
     * restored at its end, and the result is posted as a notice.
     */
    private fun runActionCalibration(
        session: ActionCalibrationSession,
        stages: List<ActionPoseStage>,
        nodes: List<CalibrationNodeStatus>,
        options: CalibrationOptionsSnapshot,
    ) {
        // Headset history is paused for the whole run and resumed in finally, however the run
        // ends.
        HmdRecenterOscLog.suspendHistory(this)
        val expected = nodes.map { it.id }.toSet()
        // The run's merge mode for each node; the nodes' own modes are restored in finally.
        val mergeMode = UsbCaptureServiceConfigureAhrsForCalibration(options)
        var player: CalibrationCuePlayer? = null
        try {
            session.start()
            setCalibrationNotice("动作校准：请立即摆出 A-Pose 并尽可能保持静止")
            var problem: String? = null
            // Up to SIGNAL_CHECK_COUNT checks, one interval apart; the first check that finds no
            // problem ends the wait.
            for (check in 1..ActionCalibrationTiming.SIGNAL_CHECK_COUNT) {
                val current = nodeStatuses()
                problem = if (AdaptiveCalibrationPolicy.expectedNodesAvailable(expected, current.map { it.id }.toSet())) {
                    CalibrationPreflight.actionSignalError(current, expected)
                } else {
                    "动作校准失败：节点 ${(expected - current.map { it.id }.toSet()).joinToString()} 未检测到"
                }
                if (problem == null) break
                setCalibrationNotice("动作校准：等待节点信号稳定（$check/${ActionCalibrationTiming.SIGNAL_CHECK_COUNT}）")
                session.waitOrStop(ActionCalibrationTiming.SIGNAL_INTERVAL_MS)
            }
            // A problem left after the last check ends the run; finally still posts the engine
            // status and clears the session.
            if (problem != null) {
                setCalibrationNotice(problem)
                return
            }
            val scales = AccelerationCalibrationStore(this)
            // Acceleration scales stored by an earlier gyro calibration are applied per node,
            // matched by chip.
            calibrationIdentities(MainActivity.allNodeSnapshots(), expected)?.forEach { identity ->
                scales.scale(identity.chip)?.let { NativeEngine.settings["accelerationScale.${identity.nodeId}"] = it }
            }
            // Marked before the engine settings change, so finally restores the merge modes even
            // if a later step fails.
            session.hadChanges = true
            NativeEngine.settings["symmetricCalibration"] = options.effectiveSymmetry()
            for (node in nodes) NativeEngine.setMergeMode(node.id, mergeMode(node.id))
            val seconds = options.prepareSeconds
            player = CalibrationCuePlayer.create(this, session, CalibrationCueTiming.usesCombinedStage(seconds))
            for ((index, stage) in stages.withIndex()) {
                session.reportProgress(ActionCalibrationProgress(stage.name, ActionCalibrationProgressKind.PREPARING, index, stages.size))
                setCalibrationNotice("动作校准：请摆出 ${stage.name} 并保持，倒计时后开始记录")
                val cue = stage.promptCue?.let { CalibrationVoice.playAsync(this, it, session) }
                // The prompt must finish first when the stage requires it or voice is not set to
                // play in parallel.
                if (stage.waitsForInitialCue || !options.voiceParallel) CalibrationVoice.waitForCompletion(cue, session)
                session.waitOrStop(ActionCalibrationTiming.POSE_PROMPT_LEAD_IN_MS)
                val combined = if (options.adaptive) {
                    // Adaptive runs wait for stillness, with the first stage getting its own wait;
                    // no combined cue plays, so the capture sound plays below.
                    waitUntilStill(session, stage.name, expected, if (index == 0) options.adaptiveFirstWait else options.adaptiveNextWait, options)
                    false
                } else {
                    // A stage without a countdown moves straight on to capture.
                    stage.needsCountdown && countdown(session, stage.name, seconds, player)
                }
                session.reportProgress(ActionCalibrationProgress(stage.name, ActionCalibrationProgressKind.RECORDING, index, stages.size))
                setCalibrationNotice("动作校准：正在读取 ${stage.name} 最近 60 帧姿态")
                // The capture sound plays only if the combined cue has not already played it.
                if (!combined) player?.capture()
                // A failure text from the engine ends the run; finally restores modes and posts
                // the status.
                NativeEngine.capturePose(stage.name, stage.referencePose)?.let { failure ->
                    setCalibrationNotice(failure)
                    return
                }
                player?.finishCapture(session)
                // Only the reference pose records the headset eye height, and only when auto
                // height is on and the headset is alive.
                if (stage.referencePose &&
                    settings.getBoolean(UiSettingsStore.KEY_HMD_AUTO_HEIGHT, UiSettingsStore.DEFAULT_HMD_AUTO_HEIGHT)
                ) {
                    val hmd = MainActivity.hmdSnapshot()
                    if (hmd.alive) {
                        height = HmdCalibrationHeight(
                            aposeEyeMeters = hmd.eyeHeight,
                            estimatedHeightMeters = HmdHeightScale.estimatedHeight(hmd.eyeHeight),
                        )
                    }
                }
            }
            // Once committing, a stop is refused; the commit shows its progress for a second.
            if (!session.beginCommit()) session.checkStopped()
            // A run that includes a B-Pose stage asks for the advanced calibration.
            if (!NativeEngine.startCalibration(if (stages.any { it.name == "B-Pose" }) "action_advanced" else "action")) {
                setCalibrationNotice("动作校准失败：姿态参数计算被拒绝")
                return
            }
            // The finishing progress always lasts its fixed steps, then continues while the engine
            // is still busy.
            repeat(ActionCalibrationTiming.FINISH_PROGRESS_STEPS) { Thread.sleep(ActionCalibrationTiming.FINISH_PROGRESS_STEP_MS) }
            while (NativeEngine.calibrationBusy()) Thread.sleep(ActionCalibrationTiming.FINISH_PROGRESS_STEP_MS)
            // Marked complete only when an estimate was recorded during the run.
            if (height.estimatedHeightMeters != null) height = height.copy(completed = true)
        } catch (_: ActionCalibrationStoppedException) {
            // A stopped run keeps no height result.
            height = HmdCalibrationHeight()
        } finally {
            player?.close()
            if (session.hadChanges) {
                // Restored in the comparator's order; any node that refuses its old mode marks
                // recovery incomplete.
                for (node in nodes.sortedWith(RestoreActionMergeModesComparator())) {
                    if (!NativeEngine.setMergeMode(node.id, node.mergeMode)) session.recoveryIncomplete = true
                }
            }
            // A stop notice tells whether nothing changed, whether every setting was restored, or
            // whether some could not be confirmed.
            if (session.stopRequested()) {
                setCalibrationNotice(
                    when {
                        !session.hadChanges -> "动作校准已停止；设备状态未改变。"
                        session.recoveryIncomplete -> "动作校准已停止；部分设备状态无法确认恢复，请重新校准。"
                        else -> "动作校准已停止；已恢复可恢复的设置。"
                    },
                )
            }
            // The engine's final status becomes a notice, shown as a warning whenever its dialog
            // would close after a delay.
            val result = NativeEngine.calibrationStatus()
            AppNotices.post(blueLocalizedForApp(this, result), warning = CalibrationDialogPolicy.dismissDelayMillis(result) != 0L)
            session.finish()
            // Cleared only if no newer session has taken its place.
            if (actionSession === session) actionSession = null
            HmdRecenterOscLog.resumeHistory()
        }
    }

    /**
     * Counts the prepare seconds down, a progress step and a tick each second; a four-second
     * countdown leaves its later ticks and the capture sound to the combined cue. True when that
     * cue played.
     */
    private fun countdown(session: ActionCalibrationSession, pose: String, seconds: Int, player: CalibrationCuePlayer?): Boolean {
        // The combined cue is used only when the timing calls for it and the player can play it.
        val combined = CalibrationCueTiming.usesCombinedStage(seconds) && player?.supportsStage4 == true
        var played = false
        for (second in 0 until seconds) {
            setCalibrationNotice("动作校准：请摆出 $pose 并保持，倒计时 ${seconds - second} 秒")
            session.reportProgress(
                ActionCalibrationProgress(
                    pose,
                    ActionCalibrationProgressKind.COUNTDOWN,
                    second,
                    seconds,
                    seconds - second,
                    SystemClock.elapsedRealtime(),
                ),
            )
            // Without the combined cue every second ticks; with it, only the seconds that
            // playSeparateTick allows, counted in half seconds.
            if (!combined || CalibrationCueTiming.playSeparateTick(seconds, second * 2)) player?.tick()
            // The combined cue's offset within this second. For example, with a cue start of 2,500
            // ms and 1,000 ms steps, second 2 gives 500: wait 500 ms, play, wait the other 500.
            val cueAt = CalibrationCueTiming.COMBINED_STAGE_START_MS - second * ActionCalibrationTiming.COUNTDOWN_STEP_MS
            if (combined && cueAt in 0 until ActionCalibrationTiming.COUNTDOWN_STEP_MS) {
                session.waitOrStop(cueAt)
                played = player?.stage4() == true
                session.waitOrStop(ActionCalibrationTiming.COUNTDOWN_STEP_MS - cueAt)
            } else {
                session.waitOrStop(ActionCalibrationTiming.COUNTDOWN_STEP_MS)
            }
        }
        return played
    }

    /**
     * Adaptive calibration: after the wait, returns once every tracker of the calibration has
     * stayed within the stillness angle for the window, counted in samples of the live quaternions.
     */
    private fun waitUntilStill(session: ActionCalibrationSession, pose: String, ids: Set<Int>, waitSeconds: Float, options: CalibrationOptionsSnapshot) {
        setCalibrationNotice("动作校准：请摆出 $pose 并保持静止，静止后开始记录")
        // Gives the user time to take the pose before sampling starts.
        session.waitOrStop((waitSeconds * 1_000).toLong())
        fun quaternions(): Map<Int, FloatArray>? {
            val snapshots = MainActivity.allNodeSnapshots()
            // If any tracker has no quaternion, the whole sample is null.
            return ids.associateWith { readSensorNode(it, snapshots)?.quaternionWxyz ?: return null }
        }
        // For example, a 1.5 s window with 100 ms samples needs 15 still samples in a row.
        val samples = (options.adaptiveWindow * 1_000 / ActionCalibrationTiming.ADAPTIVE_SAMPLE_MS).toInt()
        var reference = quaternions()
        var still = 0
        // A sample counts only if every tracker is within the angle of the reference. A miss or
        // missing data takes the current sample as the new reference and starts counting again.
        // There is no timeout of its own.
        while (still < samples) {
            session.waitOrStop(ActionCalibrationTiming.ADAPTIVE_SAMPLE_MS)
            val current = quaternions()
            val from = reference
            if (from != null && current != null &&
                ids.all { AdaptiveCalibrationPolicy.withinAngle(from.getValue(it), current.getValue(it), options.adaptiveAngle) }
            ) {
                still++
            } else {
                reference = current
                still = 0
            }
        }
    }

    private fun requestSensor(kind: String): Boolean {
        // The preflight error is shown as the calibration notice, and the request is refused.
        val error = CalibrationPreflight.sensorError(isUsbReady(), nodeStatuses(), kind)
        if (error != null) {
            setCalibrationNotice(error)
            return false
        }
        // Taken before starting, so the finish handler knows which chip sat on which node.
        identitiesBefore = calibrationIdentities(MainActivity.allNodeSnapshots())
        // Refused during an action calibration, or when the engine will not start this kind.
        if (actionSession != null || !NativeEngine.startCalibration(kind)) return false
        sensorKind = kind
        // Magnetic runs open a video window that starts now.
        if (kind != "gyro") magnetVideoWindow = MagnetVideoWindow(0L, SystemClock.elapsedRealtime(), Long.MAX_VALUE / 4)
        return true
    }

    private fun sensorCalibrationFinished(kind: String, success: Boolean) {
        // Ignores finishes for any kind other than the one requested, including duplicates after
        // the first.
        if (kind != sensorKind) return
        sensorKind = null
        magnetVideoWindow = null
        // A gyro run samples the trackers at rest, so each chip's gravity reading gives its
        // acceleration scale.
        val identities = identitiesBefore
        val snapshots = MainActivity.allNodeSnapshots()
        // Scales are saved only after a successful gyro run with identities and snapshots present.
        if (success && kind == "gyro" && identities != null && snapshots != null) {
            val scales = identities.sortedWith(RunSensorCalibrationComparator()).mapNotNull { identity ->
                val gravity = readSensorNode(identity.nodeId, snapshots)?.acceleration ?: return@mapNotNull null
                // The scale is one over the gravity magnitude: a reading of (0, 0, 2) gives 0.5.
                // Each entry is keyed by node and carries the chip.
                identity.nodeId to (identity.chip to (1.0 / sqrt(gravity.sumOf { it.toDouble() * it })).toFloat())
            }.toMap()
            AccelerationCalibrationStore(this).save(scales)
        }
        // The prompt hears the result in every case, failures included.
        SensorCalibrationPrompt.sensorFinished(success)
    }

    private fun startHeading(): Boolean {
        // Refused while a heading run is unfinished, an action calibration runs or the engine is
        // busy.
        if (heading?.finished == false || actionSession != null || NativeEngine.calibrationBusy()) return false
        // Ids increase by one per run, so a dismissal meant for an older run cannot close a newer
        // one.
        val id = (heading?.id ?: 0L) + 1L
        // Published before the worker starts, so tapActionsBusy and a second request see the run
        // at once.
        heading = HeadingCalibrationPresentation(id, HeadingCalibrationStage.CHECKING, SystemClock.elapsedRealtime(), false, "")
        calibrationWorker.execute { runHeading(id) }
        return true
    }

    /** Checks for a torso tracker, counts down, waits up to 8 s for stillness, then zeroes the output heading. */
    private fun runHeading(id: Long) {
        // A stage change keeps the run's start time unless a new one is given.
        fun show(stage: HeadingCalibrationStage, startedAt: Long = heading?.startedAt ?: 0L) {
            heading = HeadingCalibrationPresentation(id, stage, startedAt, false, "")
        }
        HmdRecenterOscLog.suspendHistory(this)
        // The label is used only in the stop message.
        val label = if (settings.getBoolean(UiSettingsStore.KEY_OSC_ENABLED, true)) "航向同步" else "航向回正"
        val status = try {
            val torso = torsoNode()
            // Readiness is checked first, so without a receiver the torso error is not shown.
            if (!isUsbReady()) {
                "航向校准失败：未检测到 USB 接收器"
            } else if (torso == null) {
                "航向校准失败：需要佩戴腰部或胸部节点（ID 0 或 7）"
            } else {
                show(HeadingCalibrationStage.COUNTDOWN, SystemClock.elapsedRealtime())
                Thread.sleep(HEADING_COUNTDOWN_MS)
                show(HeadingCalibrationStage.STILLNESS)
                var still: FloatArray? = null
                // For up to eight seconds, one-second pairs are compared; |dot| ≥ 0.999 counts as
                // still, about 5° of rotation at most, and abs treats q and −q as the same
                // rotation.
                for (second in 1..HEADING_STILLNESS_SECONDS) {
                    val before = torsoQuaternion(torso)
                    Thread.sleep(1_000L)
                    val after = torsoQuaternion(torso)
                    if (before != null && after != null && abs((0..3).sumOf { before[it] * after[it].toDouble() }) >= 0.999) {
                        still = after
                        break
                    }
                }
                if (still == null) {
                    "航向校准失败：8 秒内未检测到静止，请保持传感器稳定后重试"
                } else {
                    show(HeadingCalibrationStage.APPLYING)
                    val (w, x, y, z) = still.map(Float::toDouble)
                    // Yaw of the quaternion: a pure 30° turn about z (w = cos 15°, z = sin 15°)
                    // gives atan2(sin 30°, cos 30°) = 30°.
                    val yaw = Math.toDegrees(atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z)))
                    // Stored negated, so the output heading cancels the torso's current yaw.
                    settings.putFloat(UiSettingsStore.KEY_OUTPUT_HEADING_DEGREES, (-yaw).toFloat())
                    MainActivity.resetOutputOrigin()
                    // The output heading turns every online tracker.
                    "航向校准完成：已更新 ${Integer.bitCount(NativeEngine.onlineMask())} 个节点参考方向"
                }
            }
        } catch (_: InterruptedException) {
            "${label}已停止"
        } finally {
            HmdRecenterOscLog.resumeHistory()
        }
        // Finished runs stay published until dismissHeadingPresentation gets their id.
        heading = heading?.copy(finished = true, status = status)
    }

    private fun torsoNode(): Int? {
        val snapshots = MainActivity.allNodeSnapshots()
        // The node with id 0 wins over the one with id 7 when both are online.
        return listOf(0, 7).firstOrNull { readSensorNode(it, snapshots) != null }
    }

    private fun torsoQuaternion(node: Int): FloatArray? = readSensorNode(node, MainActivity.allNodeSnapshots())?.quaternionWxyz

    /**
     * State that the UI reads lives here, so it can be read while no service exists.
     */
    companion object {
        private const val TAG = "DradebexCaptureService"
        private const val CHANNEL_ID = "dradebex_capture"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_USB_PERMISSION = "com.dradebex.androidui.USB_PERMISSION"
        /** MainActivity starts the service with this action when offline playback starts. */
        const val ACTION_OFFLINE_PLAYBACK = "com.dradebex.androidui.OFFLINE_PLAYBACK"
        private const val HEADING_COUNTDOWN_MS = 3_000L
        private const val HEADING_STILLNESS_SECONDS = 8

        @Volatile
        internal var instance: UsbCaptureService? = null
            /**
             * Only the service sets it, to itself in onCreate and to null in onDestroy.
             */
            private set

        /**
         * Written by startBridge, stopBridge and the bridge listeners; isUsbReady reads its
         * status.
         */
        internal val mutableBridgeState = MutableStateFlow(BridgeState())
        private val mutableTapStatus = MutableStateFlow(TapConfigurationStatus())
        /** Trackers whose double-tap configuration was rejected, for the tap page. */
        val tapStatus: StateFlow<TapConfigurationStatus> = mutableTapStatus.asStateFlow()
        /**
         * With eight extra slots and the oldest dropped when full, emitting never suspends and
         * tryEmit never fails.
         */
        private val mutableTappedIds = MutableSharedFlow<List<Int>>(
            extraBufferCapacity = 8,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        /** Ids of the trackers of each double-tap batch. */
        val tappedIds: SharedFlow<List<Int>> = mutableTappedIds.asSharedFlow()
        private val mutableTapFeedback = MutableStateFlow<TapFeedback?>(null)
        /** The last double-tap action and whether it ran. */
        val tapFeedback: StateFlow<TapFeedback?> = mutableTapFeedback.asStateFlow()

        /**
         * While true, taps only light the tap page's tiles and no rule runs.
         */
        @Volatile var tapTestOnly = false
        @Volatile var sharedDoubleTapCalibrationSequence = 0L
        @Volatile var sharedFirmwareRunning = false
        @Volatile var sharedFirmwareMessage = ""
        /**
         * Null while no magnetic calibration is running; only the service sets it.
         */
        @Volatile var magnetVideoWindow: MagnetVideoWindow? = null
            private set
        @Volatile private var actionSession: ActionCalibrationSession? = null
        /**
         * The current heading run; it stays after finishing until dismissed.
         */
        @Volatile private var heading: HeadingCalibrationPresentation? = null
        /**
         * Reset when an action calibration starts or stops, and filled from the headset during the
         * reference pose.
         */
        @Volatile private var height = HmdCalibrationHeight()

        /**
         * Read fresh from the settings on each call.
         */
        fun bridgeEnabled(context: Context): Boolean =
            UiSettingsStore(context).getBoolean(UiSettingsStore.KEY_BRIDGE_ENABLED, false)

        fun bulkEndpoint(intf: UsbInterface, direction: Int): UsbEndpoint? =
            (0 until intf.endpointCount).map(intf::getEndpoint).firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction
            }

        fun notificationPermissionChanged() {
            // Refreshing the notification runs on the service's main thread, and only if a service
            // exists.
            instance?.let { service -> service.statusHandler.post { service.refreshForegroundState() } }
        }

        // Its own JVM name, since the tapTestOnly setter has this one.
        @JvmName("changeTapTestOnly")
        fun setTapTestOnly(enabled: Boolean) {
            // Without a service the flag is set at once; with one, the change is posted to its
            // main thread.
            val service = instance
            if (service == null) {
                tapTestOnly = enabled
            } else {
                service.statusHandler.post(UsbCaptureServiceSetTapTestOnlyChange(enabled, service))
            }
        }

        fun doubleTapCalibrationSequence(): Long = sharedDoubleTapCalibrationSequence

        /** Null once the calibration has finished, so its dialog can close. */
        fun actionCalibrationPhase(): ActionCalibrationPhase? =
            actionSession?.phase()?.takeUnless { it == ActionCalibrationPhase.FINISHED }

        fun actionCalibrationProgress(): ActionCalibrationProgress? = actionSession?.progress()

        fun stopActionCalibration() {
            // Only asks the session to stop; runActionCalibration handles the stop and restores
            // state.
            actionSession?.requestStop()
        }

        fun headingPresentation(): HeadingCalibrationPresentation? = heading

        fun dismissHeadingPresentation(id: Long) {
            // Clears only a finished run with the same id, so a newer run stays shown.
            if (heading?.id == id && heading?.finished == true) heading = null
        }

        fun calibrationHeight(): HmdCalibrationHeight = height

        fun setCalibrationNotice(text: String) {
            // The text is held by the engine, which also reports the calibration status.
            NativeEngine.setCalibrationStatus(text)
        }

        /**
         * Runs an action (pose) calibration after the preflight checks; complete hears SUBMITTED
         * once it runs, or why it did not.
         */
        fun submitActionCalibration(
            context: Context,
            advanced: Boolean,
            valid: () -> Boolean,
            complete: (CalibrationRequestResult) -> Unit,
        ) {
            // Without a service the request fails at once with a notice.
            val service = instance ?: run {
                setCalibrationNotice("USB 接收器尚未就绪")
                return complete(CalibrationRequestResult.FAILED)
            }
            // Posted, so queueOrRun and the pending queue are handled on the main thread.
            service.statusHandler.post {
                service.queueOrRun({ service.submitAction(advanced, valid, complete) }) { reason ->
                    AppNotices.post(reason, warning = true)
                    complete(CalibrationRequestResult.CANCELLED)
                }
            }
        }

        /** Gyro or magnetic ("mag", "mag_simple") calibration; its end reaches SensorCalibrationPrompt. */
        fun requestSensorCalibration(context: Context, kind: String): Boolean {
            val service = instance ?: return false
            // Runs on the caller's thread, unlike action calibration requests.
            return service.requestSensor(kind)
        }

        /**
         * False without a service, or when startHeading refuses.
         */
        fun requestPcHeadingCalibration(context: Context): Boolean = instance?.startHeading() ?: false
    }
}
