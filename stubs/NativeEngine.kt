// Stand-in for the native capture engine that the original app reaches through JNI: the pose solver,
// the VR outputs (WebSocket, VMC, OSC), the headset (HMD) OSC receiver and its OSCQuery port, the
// recorder and offline player, the firmware flasher and the OGRE 3D preview. It renders nothing,
// sends nothing to VR and checks no licence. It keeps what the app sets and answers from that and
// from the receiver frames that the service's decode loop hands to feed().
//
// Frames (both directions): AE AE | type | node | len | payload[len] | XOR of type..payload.
// 0x01 node sample (receiver -> app, len 39): quaternion w,x,y,z float32 LE, battery %, signal %,
// firmware u16 LE, magnetic µT u16 LE (0xFFFF none), flags (bit0 double tap), chip id[16].
// 0x02 receiver version broadcast (receiver -> app, len 2): firmware u16 LE.
// App -> receiver: 0x81 shutdown, 0x82 double-tap configuration, 0x83 calibration write-back,
// 0x84 firmware sector, 0x85 AHRS merge mode, 0x86 sensor options; node 0xFF means all trackers.
package com.dradebex.androidui

import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object NativeEngine {
    const val NODE_COUNT = 15
    const val NODE_FLOATS = 50

    // Per node at node * 50: 0 battery volts (0 = offline), 1 signal %, 2..5 quaternion w,x,y,z,
    // 6..8 gravity in g, 9..11 gyroscope °/s, 12 host RSSI, 13 receiver RSSI (dBm), 14 magnetic µT,
    // 15 magnetic scale, 16..18 magnetic x,y,z µT, 19 register check, 20 hardware check,
    // 21 firmware, 22 merge mode, 24..39 chip id bytes.
    const val TYPE_SAMPLE = 0x01
    const val TYPE_RECEIVER_INFO = 0x02
    const val TYPE_SHUTDOWN = 0x81
    const val TYPE_TAP_CONFIG = 0x82
    const val TYPE_CALIBRATION = 0x83
    const val TYPE_FIRMWARE = 0x84
    const val TYPE_MERGE_MODE = 0x85
    const val TYPE_SENSOR_OPTIONS = 0x86
    const val ALL_NODES = 0xFF

    /** Writes to the receiver while one is connected; the service sets it. */
    @Volatile
    var commandSink: ((ByteArray) -> Unit)? = null

    /** Called with the kind and the result when a calibration run ends on its own. */
    @Volatile
    var calibrationFinished: ((String, Boolean) -> Unit)? = null

    /** What the app set that nothing reads back here (filters, skeleton, output options, scene). */
    val settings = ConcurrentHashMap<String, Any>()

    private const val OFFLINE_MAGIC = "DRBX"
    private val tapBits = intArrayOf(3, 5, 7, 9, 11, 13, 15, 2, 17, 19, 21, 23, 25, 27, 29)
    private val lock = Any()
    private val live = FloatArray(NODE_COUNT * NODE_FLOATS)
    private val liveSeen = LongArray(NODE_COUNT)
    private val samples = IntArray(NODE_COUNT)
    private val magneticAverage = FloatArray(NODE_COUNT) { -1f }
    private val mergeModes = IntArray(NODE_COUNT) { 4 }
    private var buffer = ByteArray(1024)
    private var buffered = 0
    private var tapEvents = 0

    @Volatile
    var receiverFirmware = 0
        private set

    private fun now() = System.nanoTime() / 1_000_000

    private fun checksum(frame: ByteArray, end: Int): Byte {
        var x = 0
        for (i in 2 until end) x = x xor frame[i].toInt()
        return x.toByte()
    }

    fun frame(type: Int, node: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val out = ByteArray(payload.size + 6)
        out[0] = 0xAE.toByte()
        out[1] = 0xAE.toByte()
        out[2] = type.toByte()
        out[3] = node.toByte()
        out[4] = payload.size.toByte()
        payload.copyInto(out, 5)
        out[out.size - 1] = checksum(out, out.size - 1)
        return out
    }

    fun encodeNodeFrame(
        node: Int, quaternion: FloatArray, batteryPercent: Int, signalPercent: Int, firmware: Int,
        magneticMicrotesla: Int, doubleTap: Boolean, chipId: ByteArray,
    ): ByteArray {
        val b = ByteBuffer.allocate(39).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 4) b.putFloat(quaternion[i])
        b.put(batteryPercent.toByte()).put(signalPercent.toByte()).putShort(firmware.toShort())
        b.putShort((if (magneticMicrotesla in 0..0xFFFE) magneticMicrotesla else 0xFFFF).toShort())
        b.put((if (doubleTap) 1 else 0).toByte()).put(chipId.copyOf(16))
        return frame(TYPE_SAMPLE, node, b.array())
    }

    /** Sends one command frame to the receiver; false while none is connected. */
    fun sendCommand(type: Int, node: Int, payload: ByteArray = ByteArray(0)): Boolean {
        val sink = commandSink ?: return false
        return runCatching { sink(frame(type, node, payload)) }.isSuccess
    }

    fun feed(data: ByteArray, length: Int) = synchronized(lock) {
        if (buffered + length > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, buffered + length))
        data.copyInto(buffer, buffered, 0, length)
        buffered += length
        var start = 0
        while (buffered - start >= 6) {
            if (buffer[start] != 0xAE.toByte() || buffer[start + 1] != 0xAE.toByte()) {
                start++
                continue
            }
            val end = start + 6 + (buffer[start + 4].toInt() and 0xFF)
            if (end > buffered) break
            val frame = buffer.copyOfRange(start, end)
            if (checksum(frame, frame.size - 1) != frame.last()) {
                start++
                continue
            }
            if (frame[2].toInt() == TYPE_RECEIVER_INFO && frame.size == 8) {
                receiverFirmware = (frame[5].toInt() and 0xFF) or ((frame[6].toInt() and 0xFF) shl 8)
            } else if (decode(frame, live, liveSeen)) {
                val node = frame[3].toInt()
                samples[node]++
                if (frame[5 + 22].toInt() and 1 != 0) tapEvents = tapEvents or (1 shl tapBits[node])
                record(frame)
            }
            start = end
        }
        buffer.copyInto(buffer, 0, start, buffered)
        buffered -= start
    }

    // Fills the node's 50 floats from a sample frame; false for any other frame.
    private fun decode(frame: ByteArray, target: FloatArray, seen: LongArray): Boolean {
        val node = frame[3].toInt() and 0xFF
        if (frame[2].toInt() != TYPE_SAMPLE || frame[4].toInt() != 39 || node >= NODE_COUNT) return false
        val b = ByteBuffer.wrap(frame, 5, 39).order(ByteOrder.LITTLE_ENDIAN)
        val q = DoubleArray(4) { b.float.toDouble() }
        val battery = b.get().toInt() and 0xFF
        val signal = b.get().toInt() and 0xFF
        val firmware = b.short.toInt() and 0xFFFF
        val magnetic = b.short.toInt() and 0xFFFF
        b.get()
        val o = node * NODE_FLOATS
        val time = now()
        val dt = (time - seen[node]) / 1000.0
        if (target[o] > 0.5f && dt in 0.001..1.0) {
            // Body rates from the change against the previous quaternion.
            val dq = qmul(doubleArrayOf(target[o + 2].toDouble(), -target[o + 3].toDouble(), -target[o + 4].toDouble(), -target[o + 5].toDouble()), q)
            val sign = if (dq[0] < 0) -1.0 else 1.0
            for (i in 0..2) target[o + 9 + i] = Math.toDegrees(sign * 2 * dq[i + 1] / dt).toFloat()
        }
        val (w, x, y, z) = q
        // Half a percent up, so that the app's truncating volts-to-percent mapping reads the percent back.
        target[o] = 3.32f + 0.78f * (battery + 0.5f) / 100f
        target[o + 1] = signal.toFloat()
        for (i in 0..3) target[o + 2 + i] = q[i].toFloat()
        target[o + 6] = (2 * (x * z - w * y)).toFloat()
        target[o + 7] = (2 * (y * z + w * x)).toFloat()
        target[o + 8] = (1 - 2 * (x * x + y * y)).toFloat()
        target[o + 12] = signal / 2f - 100f
        target[o + 13] = signal / 2f - 100f
        val valid = magnetic != 0xFFFF
        target[o + 14] = if (valid) magnetic.toFloat() else 0f
        target[o + 15] = if (valid) 1f else 0f
        target[o + 16] = if (valid) (magnetic * 2 * (x * y + w * z)).toFloat() else 0f
        target[o + 17] = if (valid) (magnetic * (1 - 2 * (x * x + z * z))).toFloat() else 0f
        target[o + 18] = if (valid) (magnetic * 2 * (y * z - w * x)).toFloat() else 0f
        target[o + 19] = 1f
        target[o + 20] = 1f
        target[o + 21] = firmware.toFloat()
        target[o + 22] = mergeModes[node].toFloat()
        for (i in 0 until 16) target[o + 24 + i] = (b.get().toInt() and 0xFF).toFloat()
        if (target === live) {
            magneticAverage[node] = when {
                !valid -> -1f
                magneticAverage[node] < 0f -> magnetic.toFloat()
                else -> magneticAverage[node] * 0.9f + magnetic * 0.1f
            }
        }
        seen[node] = time
        return true
    }

    private fun qmul(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
        a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
        a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
        a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0],
    )

    // Nodes without a frame for about a second read as offline (all zeros).
    private fun snapshot(source: FloatArray, seen: LongArray): FloatArray {
        val out = source.copyOf()
        val time = now()
        for (node in 0 until NODE_COUNT) {
            if (time - seen[node] > 1000) out.fill(0f, node * NODE_FLOATS, (node + 1) * NODE_FLOATS)
        }
        return out
    }

    /** 15 x 50 floats; offline playback shows through here while it plays. */
    fun allNodeSnapshots(): FloatArray = synchronized(lock) {
        if (playbackThread != null) snapshot(playback, playbackSeen) else snapshot(live, liveSeen)
    }

    fun onlineMask(): Int = trackerAliveMask(allNodeSnapshots(), true)

    fun consumeTapEvents(): Int = synchronized(lock) { tapEvents.also { tapEvents = 0 } }

    /** Smoothed magnetic field per node id in µT, -1 where not online or not in the mask. */
    fun stableMagneticMicrotesla(onlineMask: Int): IntArray = synchronized(lock) {
        val online = trackerAliveMask(snapshot(live, liveSeen), true)
        IntArray(NODE_COUNT) { node ->
            if (onlineMask and online and (1 shl node) != 0 && magneticAverage[node] >= 0f) Math.round(magneticAverage[node]) else -1
        }
    }

    fun setMergeMode(node: Int, mode: Int): Boolean {
        if (node !in 0 until NODE_COUNT) return false
        mergeModes[node] = mode
        return sendCommand(TYPE_MERGE_MODE, node, byteArrayOf(mode.toByte()))
    }

    /** The receiver went away: nodes go offline and running work on them stops. */
    fun clearNodes() {
        synchronized(lock) {
            live.fill(0f)
            liveSeen.fill(0L)
            samples.fill(0)
            magneticAverage.fill(-1f)
            buffered = 0
            tapEvents = 0
            receiverFirmware = 0
        }
        calibratedKinds.clear()
        calibrationThread?.let { cancelCalibration("${calibrationNames[calibrationKind]}取消：USB 连接中断") }
        firmwareThread?.let { stopFirmware("固件升级已中断；请勿拔出设备，重新连接后重新执行升级") }
    }

    // ---- calibrations: timed steps, each ending with a check on the frames that came in ----

    private class Step(val text: String, val ms: Long, val check: () -> String? = { null })

    private val calibrationNames = mapOf(
        "gyro" to "陀螺仪校准", "mag" to "磁校准", "mag_simple" to "简易磁校准",
        "action" to "动作校准", "action_advanced" to "动作校准",
    )
    private val calibratedKinds = ConcurrentHashMap.newKeySet<String>()
    private val poses = ConcurrentHashMap<String, FloatArray>()

    @Volatile
    private var status = ""

    @Volatile
    private var calibrationThread: Thread? = null

    @Volatile
    private var calibrationKind = ""

    fun calibrationStatus(): String = status

    /** Lets the service show its own calibration notices through the same status. */
    fun setCalibrationStatus(text: String) {
        status = text
    }

    fun calibrationBusy(): Boolean = calibrationThread != null

    /** Whether a run of this kind succeeded since the receiver connected ("action" covers both action kinds). */
    fun isCalibrated(kind: String): Boolean = kind in calibratedKinds

    /** Kinds: gyro, mag, mag_simple, action, action_advanced (the action kinds apply the poses captured before). */
    fun startCalibration(kind: String): Boolean = synchronized(lock) {
        val name = calibrationNames[kind] ?: return false
        if (calibrationThread != null || firmwareThread != null) return false
        val nodes = onlineMask()
        if (nodes == 0) {
            status = "校准失败：没有在线传感器"
            return false
        }
        val (steps, success) = calibrationSteps(kind, name, nodes)
        calibrationKind = kind
        status = steps.first().text
        val worker = thread(start = false, isDaemon = true, name = "engine-calibration") {
            runCalibration(kind, steps, success)
        }
        calibrationThread = worker
        worker.start()
        true
    }

    fun cancelCalibration(text: String) {
        val worker = calibrationThread ?: return
        calibrationThread = null
        worker.interrupt()
        status = text
    }

    private fun runCalibration(kind: String, steps: List<Step>, success: String) {
        val me = Thread.currentThread()
        var failure: String? = null
        try {
            for (step in steps) {
                if (calibrationThread !== me) return
                status = step.text
                Thread.sleep(step.ms)
                failure = step.check() ?: continue
                break
            }
        } catch (_: InterruptedException) {
            return
        }
        synchronized(lock) {
            if (calibrationThread !== me) return
            calibrationThread = null
            status = failure ?: success
        }
        if (failure == null) calibratedKinds += kind.removeSuffix("_advanced")
        calibrationFinished?.invoke(kind, failure == null)
    }

    private fun writeBack(kind: String, mask: Int, failure: String): String? {
        val code = calibrationNames.keys.indexOf(kind) + 1
        return if (mask and onlineMask() == mask && sendCommand(TYPE_CALIBRATION, ALL_NODES, byteArrayOf(code.toByte()))) null else failure
    }

    private fun calibrationSteps(kind: String, name: String, nodes: Int): Pair<List<Step>, String> = when (kind) {
        "gyro" -> {
            val failure = "陀螺仪校准失败：采样不足、节点移动或 USB 写入失败"
            var start = FloatArray(0)
            listOf(
                Step("陀螺仪校准：保持所有传感器静止，先准备 2 秒，再采集约 6 秒", 2000) { start = allNodeSnapshots(); null },
                Step("陀螺仪校准：静止采样中", 6000) {
                    val end = allNodeSnapshots()
                    val moved = (0 until NODE_COUNT).any { node ->
                        nodes and (1 shl node) != 0 &&
                            abs((2..5).sumOf { start[node * NODE_FLOATS + it] * end[node * NODE_FLOATS + it].toDouble() }) < 0.999
                    }
                    if (moved) failure else writeBack(kind, nodes, failure)
                },
            ) to "陀螺仪校准结果已回写传感器"
        }
        "mag", "mag_simple" -> {
            val failure = "${name}失败：数据不足或拟合失败"
            val sides = if (kind == "mag") listOf("商标朝上", "商标朝下", "正面开口朝上", "正面开口朝下", "充电口朝上", "充电口朝下") else listOf("")
            val rotations = sides.mapIndexed { i, side ->
                val text = if (kind == "mag") "磁校准 ${i + 1}/6：$side，水平旋转两圈（7 秒）" else "简易磁校准：远离磁性物体；听到提示后拿起充电盒画 8 字，采集 7 秒"
                Step(text, 7000) {
                    when {
                        (0 until NODE_COUNT).any { nodes and (1 shl it) != 0 && magneticAverage[it] <= 0f } -> failure
                        i == sides.lastIndex -> writeBack(kind, nodes, failure)
                        else -> null
                    }
                }
            }
            val prepare = if (kind == "mag") listOf(Step("磁校准：请按画面将节点放入充电盒，触点朝上并间隔一个孔位，准备 6 秒", 6000)) else emptyList()
            prepare + rotations to "${name}完成，磁场偏移已回写传感器"
        }
        else -> {
            // The app times the poses and captures each with capturePose; this step solves and applies them.
            val needed = listOf("A-Pose", "T-Pose", "S-Pose") + if (kind == "action_advanced") listOf("B-Pose") else emptyList()
            listOf(
                Step("动作校准：正在应用传感器校准参数", 500) {
                    if (poses.keys.containsAll(needed)) writeBack(kind, 0, "动作校准失败：姿态参数计算被拒绝") else "动作校准失败：姿态参数计算被拒绝"
                },
            ) to "动作校准已完成"
        }
    }

    /** Keeps the pose of an action calibration from the latest frames (the reference pose starts a new set); null, or why not. */
    fun capturePose(pose: String, reference: Boolean): String? {
        if (reference) poses.clear()
        return readPose(pose)
    }

    // Keeps each online node's current quaternion for the pose; needs 60 frames of history and the waist or chest.
    private fun readPose(pose: String): String? {
        val nodes = allNodeSnapshots()
        val mask = trackerAliveMask(nodes, true)
        if (mask and 0x81 == 0) return "动作校准失败：A/T/S 姿势中需要持续佩戴腰部或胸部节点"
        for (node in 0 until NODE_COUNT) {
            if (mask and (1 shl node) == 0) continue
            if (samples[node] < 60) return "$pose 校准失败：节点 $node 最近姿态历史不足"
            val q = nodes.copyOfRange(node * NODE_FLOATS + 2, node * NODE_FLOATS + 6)
            if (!q.all { it.isFinite() } || q.sumOf { it * it.toDouble() } < 0.5) return "$pose 校准失败：节点 $node 姿态或磁场数据无效"
        }
        poses[pose] = nodes
        return null
    }

    // ---- outputs ----

    @Volatile
    private var websocket: ServerSocket? = null

    /** WebSocket output listens on its port while enabled; OSC settings are only kept. */
    fun configureOutputs(websocketEnabled: Boolean, websocketPort: Int, osc: Map<String, Any>): Boolean = synchronized(lock) {
        settings.putAll(osc)
        val current = websocket
        if (current != null && (!websocketEnabled || current.localPort != websocketPort)) {
            current.close()
            websocket = null
        }
        if (websocketEnabled && websocket == null) websocket = runCatching { ServerSocket(websocketPort) }.getOrNull()
        !websocketEnabled || websocket != null
    }

    fun isWebsocketOpen(): Boolean = websocket?.isClosed == false

    /** The OGRE preview renders nothing here; it keeps each call's last arguments under "ogre.<call>". */
    fun ogre(call: String, vararg args: Any?) {
        settings["ogre.$call"] = args.toList()
    }

    // ---- recorder ----

    private var recordingOut: BufferedOutputStream? = null
    private var recordingStart = 0L

    @Volatile
    var recordingFrames = 0L
        private set

    @Volatile
    var lastRecordingPath: String? = null
        private set

    fun isRecording(): Boolean = recordingOut != null

    /** Starts writing decoded frames to a new file in the directory; returns its path or null. */
    fun startRecording(directory: File): String? = synchronized(lock) {
        if (recordingOut != null) return lastRecordingPath
        if (!directory.isDirectory && !directory.mkdirs()) return null
        val file = File(directory, "rec_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".rebo_anim")
        recordingOut = runCatching { file.outputStream().buffered() }.getOrNull() ?: return null
        recordingOut?.write(OFFLINE_MAGIC.toByteArray())
        recordingStart = now()
        recordingFrames = 0
        lastRecordingPath = file.absolutePath
        file.absolutePath
    }

    /** Closes the file; returns the frames written, or -1 when saving failed. */
    fun stopRecording(): Long = synchronized(lock) {
        val out = recordingOut ?: return recordingFrames
        recordingOut = null
        if (runCatching { out.close() }.isSuccess) recordingFrames else -1L
    }

    private fun record(frame: ByteArray) {
        val out = recordingOut ?: return
        val head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((now() - recordingStart).toInt())
        if (runCatching { out.write(head.array()); out.write(frame) }.isSuccess) recordingFrames++
    }

    // ---- offline player ----

    private val playback = FloatArray(NODE_COUNT * NODE_FLOATS)
    private val playbackSeen = LongArray(NODE_COUNT)
    private var offlineTimes = IntArray(0)
    private var offlineFrames = emptyList<ByteArray>()

    @Volatile
    private var offlineNext = 0

    @Volatile
    private var playbackThread: Thread? = null

    @Volatile
    var offlineLooping = false

    /** Loads a recording; returns its frame count, or -1 unreadable, -2 not a recording, -3 no frames. */
    fun loadOffline(input: InputStream): Long {
        val bytes = runCatching { input.readBytes() }.getOrNull() ?: return -1
        if (bytes.size < 4 || String(bytes, 0, 4) != OFFLINE_MAGIC) return -2
        val times = ArrayList<Int>()
        val frames = ArrayList<ByteArray>()
        var pos = 4
        while (pos + 10 <= bytes.size && bytes[pos + 4] == 0xAE.toByte()) {
            val end = pos + 10 + (bytes[pos + 8].toInt() and 0xFF)
            if (end > bytes.size) break
            times += ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).int
            frames += bytes.copyOfRange(pos + 4, end)
            pos = end
        }
        if (frames.isEmpty()) return -3
        clearOffline()
        synchronized(lock) {
            offlineTimes = times.toIntArray()
            offlineFrames = frames
        }
        return frames.size.toLong()
    }

    /** [total frames, current frame, 1 while playing]. */
    fun offlineStats(): LongArray =
        longArrayOf(offlineFrames.size.toLong(), maxOf(offlineNext - 1, 0).toLong(), if (playbackThread != null) 1 else 0)

    /** Plays from the current frame, or pauses; false when nothing is loaded. */
    fun playOffline(playing: Boolean): Boolean = synchronized(lock) {
        if (!playing) {
            playbackThread?.interrupt()
            playbackThread = null
            return true
        }
        if (offlineFrames.isEmpty()) return false
        if (playbackThread == null) {
            if (offlineNext >= offlineFrames.size) offlineNext = 0
            playback.fill(0f)
            playbackSeen.fill(0L)
            playbackThread = thread(isDaemon = true, name = "engine-offline") { playLoop() }
        }
        true
    }

    private fun playLoop() {
        val me = Thread.currentThread()
        var base = Long.MIN_VALUE
        try {
            while (true) {
                val wait = synchronized(lock) {
                    if (playbackThread !== me) return
                    if (offlineNext >= offlineFrames.size) {
                        if (!offlineLooping) {
                            playbackThread = null
                            return
                        }
                        offlineNext = 0
                        base = Long.MIN_VALUE
                    }
                    if (base == Long.MIN_VALUE) base = now() - offlineTimes[offlineNext]
                    base + offlineTimes[offlineNext] - now()
                }
                if (wait > 0) Thread.sleep(wait)
                synchronized(lock) {
                    if (playbackThread !== me) return
                    decode(offlineFrames[offlineNext], playback, playbackSeen)
                    offlineNext++
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    fun clearOffline() {
        playOffline(false)
        synchronized(lock) {
            offlineTimes = IntArray(0)
            offlineFrames = emptyList()
            offlineNext = 0
            playback.fill(0f)
        }
    }

    // ---- firmware flasher: the image goes to the receiver in timed sectors through the command sink ----

    @Volatile
    private var firmwareThread: Thread? = null

    @Volatile
    var firmwareMessage = ""
        private set

    @Volatile
    var firmwareProgress = 0f
        private set

    fun firmwareRunning(): Boolean = firmwareThread != null

    /** image is the bundled firmware of that version, null when none is bundled. */
    fun startFirmwareUpdate(isReceiver: Boolean, version: Int, image: ByteArray?): Boolean = synchronized(lock) {
        firmwareMessage = when {
            firmwareThread != null -> "已有固件升级正在进行"
            calibrationThread != null -> "请等待当前校准完成后再升级固件"
            version !in 1..0xFFFF -> "不支持的固件版本 v_$version"
            image == null || image.isEmpty() -> "未找到内置固件 v_$version"
            commandSink == null -> "USB 接收器已断开，固件升级未开始"
            else -> ""
        }
        if (firmwareMessage.isNotEmpty()) return false
        firmwareProgress = 0f
        firmwareMessage = "正在准备固件文件…"
        val worker = thread(start = false, isDaemon = true, name = "engine-firmware") { flash(isReceiver, version, image!!) }
        firmwareThread = worker
        worker.start()
        true
    }

    fun cancelFirmwareUpdate() {
        firmwareThread?.let { stopFirmware("固件升级已取消；设备可能仍需重新升级，请保持 USB 连接") }
    }

    private fun stopFirmware(text: String) {
        firmwareThread?.interrupt()
        firmwareThread = null
        firmwareMessage = text
    }

    // Sectors of 128 bytes: payload is target, version u16 LE, sector, sector count, then the sector's bytes.
    private fun flash(isReceiver: Boolean, version: Int, image: ByteArray) {
        val me = Thread.currentThread()
        val sectors = (image.size + 127) / 128
        try {
            Thread.sleep(500)
            for (sector in 1..sectors) {
                if (firmwareThread !== me) return
                firmwareMessage = "固件写入中 · $sector/$sectors 个扇区"
                val head = byteArrayOf(if (isReceiver) 1 else 0, version.toByte(), (version shr 8).toByte(), sector.toByte(), sectors.toByte())
                val payload = head + image.copyOfRange((sector - 1) * 128, minOf(sector * 128, image.size))
                if (!sendCommand(TYPE_FIRMWARE, ALL_NODES, payload)) {
                    stopFirmware("固件升级已中断；请勿拔出设备，重新连接后重新执行升级")
                    return
                }
                firmwareProgress = sector.toFloat() / sectors
                Thread.sleep(250)
            }
        } catch (_: InterruptedException) {
            return
        }
        synchronized(lock) {
            if (firmwareThread !== me) return
            firmwareThread = null
            firmwareMessage = if (isReceiver) "接收器 v_$version 升级已确认，请重新插拔接收器使新固件生效" else "跟踪器固件升级成功 v_$version"
        }
    }

    // ---- headset OSC receiver ----

    private class HmdSample(val time: Long, val seq: Long, val pose: DoubleArray)

    private val hmdLock = Any()
    private val hmdHistory = ArrayDeque<HmdSample>()
    private var hmdSocket: DatagramSocket? = null
    private var hmdQuery: ServerSocket? = null
    private var hmdEnabled = false
    private var hmdPort = 0
    private var hmdError = 0
    private var hmdGeneration = 0L
    private var hmdPackets = 0L
    private var hmdFps = 0.0
    private var hmdWindowStart = 0L
    private var hmdWindowPackets = 0

    /** Listens for head poses on the UDP port while enabled; re-binding only when something changed. */
    fun configureHmd(enabled: Boolean, port: Int): Unit = synchronized(hmdLock) {
        if (enabled == hmdEnabled && port == hmdPort && (!enabled || hmdSocket != null)) return
        hmdSocket?.close()
        hmdSocket = null
        hmdQuery?.close()
        hmdQuery = null
        hmdEnabled = enabled
        hmdPort = port
        hmdError = 0
        hmdGeneration++
        hmdHistory.clear()
        hmdPackets = 0
        hmdFps = 0.0
        hmdWindowStart = System.nanoTime()
        hmdWindowPackets = 0
        if (!enabled) return
        val socket = runCatching { DatagramSocket(port) }.getOrNull()
        if (socket == null) {
            hmdError = 1
            return
        }
        hmdSocket = socket
        hmdQuery = runCatching { ServerSocket(0) }.getOrNull()?.also { server ->
            thread(isDaemon = true, name = "engine-hmd-oscquery") {
                while (!server.isClosed) runCatching { server.accept().use { answerOscQuery(it, port) } }
            }
        }
        thread(isDaemon = true, name = "engine-hmd-osc") {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            while (!socket.isClosed) {
                if (runCatching { socket.receive(packet) }.isFailure) break
                runCatching { parseOsc(ByteBuffer.wrap(packet.data, 0, packet.length)) }
            }
        }
    }

    // OSCQuery over HTTP: HOST_INFO names the OSC port (on the queried host); any other path gets the
    // (empty) root node.
    private fun answerOscQuery(client: Socket, port: Int) {
        client.soTimeout = 1500
        val request = client.getInputStream().bufferedReader().readLine().orEmpty()
        val body = if ("HOST_INFO" in request) {
            "{\"NAME\":\"DradeBex-HMD\",\"OSC_PORT\":$port,\"OSC_TRANSPORT\":\"UDP\"}"
        } else {
            "{\"FULL_PATH\":\"/\",\"CONTENTS\":{}}"
        }.toByteArray()
        client.getOutputStream().write(
            "HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body,
        )
    }

    private fun oscString(b: ByteBuffer): String {
        val start = b.position()
        while (b.get() != 0.toByte()) Unit
        val text = String(b.array(), start, b.position() - start - 1)
        b.position(start + ((b.position() - start + 3) and 3.inv()))
        return text
    }

    // Minimal OSC 1.0: bundles, and messages with f, i, d, s, T, F arguments.
    private fun parseOsc(b: ByteBuffer) {
        val address = oscString(b)
        if (address == "#bundle") {
            b.long
            while (b.remaining() >= 4) {
                val size = b.int
                parseOsc(ByteBuffer.wrap(b.array(), b.position(), size))
                b.position(b.position() + size)
            }
            return
        }
        val args = oscString(b).drop(1).map {
            when (it) {
                'f' -> b.float.toDouble()
                'i' -> b.int.toDouble()
                'd' -> b.double
                's' -> oscString(b)
                'T' -> 1.0
                'F' -> 0.0
                else -> return
            }
        }
        val v = args.filterIsInstance<Double>()
        if (!address.endsWith("/head/pose") || v.size != args.size || v.size < 6) return
        // Six values are position and Unity euler degrees (z, then x, then y); seven carry the quaternion x, y, z, w.
        val rotation = if (v.size == 6) {
            fun axis(degrees: Double, index: Int) = DoubleArray(4).also {
                it[0] = cos(Math.toRadians(degrees) / 2)
                it[index] = sin(Math.toRadians(degrees) / 2)
            }
            qmul(qmul(axis(v[4], 2), axis(v[3], 1)), axis(v[5], 3))
        } else {
            doubleArrayOf(v[6], v[3], v[4], v[5])
        }
        headPose(doubleArrayOf(v[0], v[1], v[2]) + rotation)
    }

    private fun headPose(pose: DoubleArray) = synchronized(hmdLock) {
        val time = System.nanoTime()
        hmdPackets++
        hmdWindowPackets++
        if (time - hmdWindowStart >= 1_000_000_000L) {
            hmdFps = hmdWindowPackets * 1e9 / (time - hmdWindowStart).coerceAtMost(2_000_000_000L)
            hmdWindowStart = time
            hmdWindowPackets = 0
        }
        hmdHistory.addLast(HmdSample(time, hmdPackets, pose))
        if (hmdHistory.size > HmdHistoryBuffer.CAPACITY) hmdHistory.removeFirst()
    }

    private fun hmdAlive() = hmdHistory.lastOrNull()?.let { System.nanoTime() - it.time < 1_000_000_000L } == true

    /** HmdState layout: enabled, listening, alive, selected, port, query port, error, packets, fps, x, y, z, qx, qy, qz, qw. */
    fun hmdSnapshot(): DoubleArray = synchronized(hmdLock) {
        val last = hmdHistory.lastOrNull()?.pose ?: doubleArrayOf(0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0)
        val flag = { on: Boolean -> if (on) 1.0 else 0.0 }
        doubleArrayOf(
            flag(hmdEnabled), flag(hmdSocket != null), flag(hmdAlive()), flag(hmdEnabled), hmdPort.toDouble(),
            (hmdQuery?.localPort ?: 0).toDouble(),
            hmdError.toDouble(), hmdPackets.toDouble(), if (hmdAlive()) hmdFps else 0.0,
            last[0], last[1], last[2], last[4], last[5], last[6], last[3],
        )
    }

    /** Copies the pose history, oldest first; -1 while the receiver is not listening. */
    fun copyHmdHistory(buffer: HmdHistoryBuffer): Int = synchronized(hmdLock) {
        if (hmdSocket == null) return -1
        hmdHistory.forEachIndexed { i, sample ->
            val o = i * HmdHistoryBuffer.SAMPLE_BYTES
            buffer.data.putLong(o, sample.time).putLong(o + 8, sample.seq).putLong(o + 16, hmdGeneration)
            for (k in 0..2) buffer.data.putFloat(o + 24 + k * 4, sample.pose[k].toFloat())
            for (k in 0..3) buffer.data.putFloat(o + 36 + k * 4, sample.pose[3 + k].toFloat())
        }
        buffer.metadata[0] = hmdGeneration
        buffer.metadata[1] = if (hmdAlive()) 1 else 0
        buffer.count = hmdHistory.size
        hmdHistory.size
    }
}
