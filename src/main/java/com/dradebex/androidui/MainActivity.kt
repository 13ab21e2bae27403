/*
 * Starts the capture service and the Compose UI and bridges UI actions to NativeEngine. onCreate
 * stores the application context, prepares the 3D SurfaceView, applies the optional fixed
 * landscape orientation, asks for the notification permission, and then composes DradebexAndroidUi
 * inside the language and theme providers. The companion object acts as a static facade. 3D
 * commands go by name through NativeEngine.ogre, settings are validated and then written into
 * NativeEngine.settings or sent as tracker commands, and headset, recording, offline and firmware
 * state is read back from NativeEngine. firmwareVersions depends on onCreate having stored
 * appContext.
 */
package com.dradebex.androidui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.dradebex.androidui.ui.blue.BlueOrientation
import com.dradebex.androidui.ui.blue.BlueUiTheme
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * State of the firmware flasher as the settings page shows it.
 */
data class FirmwareUpdateUiState(val running: Boolean, val progress: Float, val message: String)

class MainActivity : ComponentActivity() {
    // The chosen recording is loaded into the offline player.
    val offlineDocumentPicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) loadOfflineDocument(uri) }

    /**
     * Registered as a property initializer, because the Activity Result API requires launchers to
     * be registered before the activity starts; NotificationPermissionCallback receives the grant
     * result.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), NotificationPermissionCallback)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context, not the activity, is kept in the companion, so static state
        // does not hold a destroyed activity.
        appContext = applicationContext
        val settingsStore = UiSettingsStore(this)
        val renderSurface = SurfaceView(this)
        // The callback is attached before the view enters composition, so the first surface
        // creation is not missed.
        renderSurface.holder.addCallback(TrackerPreviewSurfaceCallback())
        // Fixed landscape is forced only off Horizon OS and only when the stored switch is on; in
        // every other case the orientation is left unchanged.
        if (!BlueOrientation.isHorizonOs(this) &&
            settingsStore.getBoolean(BlueOrientation.KEY_FIXED_LANDSCAPE, BlueOrientation.DEFAULT_FIXED_LANDSCAPE)
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // This also runs when the activity is recreated, and starting a service that is already
        // running delivers another start command rather than a second instance.
        startService(Intent(this, UsbCaptureService::class.java))
        setContent {
            ProvideAppLanguage(settingsStore) {
                BlueUiTheme(settingsStore) {
                    DradebexAndroidUi(
                        renderSurface,
                        settingsStore,
                        onOfflineLoadRequested = OfflineDocumentPickerLauncher(this),
                        onBundledOfflineLoadRequested = BundledOfflineLoader(this),
                    )
                }
            }
        }
    }

    private fun loadOfflineDocument(uri: Uri) {
        // Document URIs can carry a path inside the last segment, so only the part after its last
        // '/' is kept; for example "primary:Download/walk.bin" gives "walk.bin". Without a segment
        // the whole URI is used.
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: uri.toString()
        // frames is null when the stream cannot be opened or loading throws; otherwise it is
        // loadOffline's frame count or error code.
        val frames = runCatching { contentResolver.openInputStream(uri)?.use(NativeEngine::loadOffline) }.getOrNull()
        // For example, 1200 gives the loaded message with 1200 frames, while 0 or -3 gives the
        // failure message with that code.
        val text = when {
            frames == null -> "无法打开离线文件"
            frames > 0L -> "离线文件已加载：$name，共 $frames 帧"
            else -> "离线文件读取失败：错误码 $frames"
        }
        if (frames != null && frames > 0L) AppKeyLog.success(text) else AppKeyLog.error(text)
        // The log receives the text unchanged, while the toast shows it passed through
        // blueLocalizedForApp.
        Toast.makeText(this, blueLocalizedForApp(this, text), Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * This default and the port default are used only by applyHmdSettings when nothing is
         * stored.
         */
        private const val DEFAULT_HMD_RECEIVE = true
        private const val DEFAULT_HMD_PORT = 9001
        private const val FIRMWARE_FOLDER = "firmware"

        // Reads the bundled firmware images.
        @Volatile
        private var appContext: Context? = null

        /**
         * Volatile so that a value written by the surface callback on one thread is seen by
         * syncTrackerStatus on another.
         */
        @Volatile
        var trackerPreviewSurfaceAvailable = false

        /**
         * 0 means that no masks have been sent yet, which forces the first syncTrackerStatus call
         * to send.
         */
        @Volatile
        var lastTrackerStatusSentMs = 0L

        /**
         * These last sent masks are read and written only inside syncTrackerStatus, where they are
         * compared to skip repeated sends.
         */
        private var sentTrackerStatus = 0
        private var sentArmMask = 0

        /**
         * Each ogre helper forwards a command name and its arguments to the native renderer
         * unchanged.
         */
        fun nativeOgreSetSurface(surface: Surface) = NativeEngine.ogre("setSurface", surface)

        fun nativeOgreClearSurface() = NativeEngine.ogre("clearSurface")

        fun nativeOgreSetTrackerStatus(mask: Int) = NativeEngine.ogre("setTrackerStatus", mask)

        fun nativeOgreCameraRecenter() = NativeEngine.ogre("cameraRecenter")

        fun updateArmPreviewTrackerMask(mask: Int) = NativeEngine.ogre("armPreviewTrackerMask", mask)

        fun set3DPreviewEnabled(enabled: Boolean, surface: Surface?) = NativeEngine.ogre("previewEnabled", enabled, surface)

        fun setCubeQuaternion(quaternion: FloatArray?) = NativeEngine.ogre("cubeQuaternion", quaternion)

        /**
         * Each apply3D function builds a fresh store from the context and sends the values stored
         * at that moment.
         */
        fun apply3DAvatarMaterialSettings(context: Context) =
            NativeEngine.ogre("avatarMaterial", AvatarMaterialSettings.load(UiSettingsStore(context)))

        fun apply3DLightSettings(context: Context) = NativeEngine.ogre("light", SceneLightSettings.load(UiSettingsStore(context)))

        fun apply3DCameraFollow(context: Context) = NativeEngine.ogre(
            "cameraFollow",
            UiSettingsStore(context).getBoolean(UiSettingsStore.KEY_3D_CAMERA_FOLLOW, UiSettingsStore.DEFAULT_3D_CAMERA_FOLLOW),
        )

        fun apply3DVrIndicators(context: Context) {
            val store = UiSettingsStore(context)
            NativeEngine.ogre(
                "vrIndicators",
                booleanArrayOf(
                    store.getBoolean(UiSettingsStore.KEY_3D_VR_HEAD, UiSettingsStore.DEFAULT_3D_VR_HEAD),
                    store.getBoolean(UiSettingsStore.KEY_3D_VR_CONTROLLERS, UiSettingsStore.DEFAULT_3D_VR_CONTROLLERS),
                ),
            )
        }

        fun applyPoseFilter(enabled: Boolean) {
            // Settings are written by key into NativeEngine.settings; nothing here checks whether
            // the engine reads them.
            NativeEngine.settings["poseFilter"] = enabled
        }

        fun applyAiOptions(enabled: Boolean, modelVersion: Int) {
            NativeEngine.settings["aiEnabled"] = enabled
            NativeEngine.settings["aiModelVersion"] = modelVersion
        }

        fun setNoVrCache(enabled: Boolean) {
            NativeEngine.settings["noVrCache"] = enabled
        }

        // One value per skeleton parameter, each inside its spec's range.
        fun applySkeletonSettings(values: FloatArray): Boolean {
            // Spec indices are used as positions in values, so each spec's index must lie within
            // the array.
            val specs = SkeletonParameters.all
            // A wrong count, or any value outside its spec's range, rejects the whole call with
            // nothing written; for example a value of 2.1 against a maximum of 2.0 returns false.
            if (values.size != specs.size || specs.any { values[it.index] !in it.minimum..it.maximum }) return false
            // The array is copied, so later changes to the caller's array do not reach the stored
            // setting.
            NativeEngine.settings["skeleton"] = values.copyOf()
            return true
        }

        // Retargeting switches and sliders in their list order.
        fun applyRedirectSettings(flags: BooleanArray, values: FloatArray): Boolean {
            // A single NaN or infinite slider value rejects the call; the flags are not checked.
            if (!values.all { it.isFinite() }) return false
            NativeEngine.settings["redirectFlags"] = flags.copyOf()
            NativeEngine.settings["redirectValues"] = values.copyOf()
            return true
        }

        // Anti-magnetic mode, magnetic reject level and RF power go to every tracker.
        fun applySensorSettings(context: Context, antiMagnetic: Boolean, magneticReject: Int, rfPower: Int): Boolean =
            NativeEngine.sendCommand(
                NativeEngine.TYPE_SENSOR_OPTIONS,
                NativeEngine.ALL_NODES,
                byteArrayOf((if (antiMagnetic) 1 else 0).toByte(), magneticReject.toByte(), rfPower.toByte()),
            )

        fun resetOutputOrigin() {
            // A timestamp is stored instead of a flag, so each reset writes a distinct value.
            NativeEngine.settings["outputOriginResetAt"] = SystemClock.elapsedRealtime()
        }

        // options: mirror, fixPosition, fixHeight, freezePose, vmc; values: offsets x, y, z and scale.
        fun applyOutputOptions(options: BooleanArray, values: FloatArray, autoResetMinutes: Int, vmcPort: Int, vmcHost: String): Boolean {
            // For example, a scale values[3] of 0, a vmcPort of 70000 or a host that
            // OscTargetPolicy.ipv4 cannot parse each return false with nothing written; an
            // autoResetMinutes of 0 is accepted.
            if (options.size != 5 || values.size != 4 || !values.all { it.isFinite() } || values[3] <= 0f ||
                autoResetMinutes < 0 || vmcPort !in 1..65535 || OscTargetPolicy.ipv4(vmcHost) == null
            ) {
                return false
            }
            NativeEngine.settings["outputOptions"] = options.copyOf()
            NativeEngine.settings["outputValues"] = values.copyOf()
            NativeEngine.settings["autoResetMinutes"] = autoResetMinutes
            NativeEngine.settings["vmcPort"] = vmcPort
            NativeEngine.settings["vmcHost"] = vmcHost
            return true
        }

        fun applyCoreOutputConfiguration(
            websocketEnabled: Boolean,
            websocketPort: Int,
            oscEnabled: Boolean,
            oscHost: String,
            oscPort: Int,
            oscKneePosition: Boolean,
            oscTrackerMask: Int,
        ): Boolean {
            // Both ports are always checked, but the OSC host only while OSC is enabled, so a
            // disabled OSC output may keep an unparsable host.
            if (websocketPort !in 1..65535 || oscPort !in 1..65535 || (oscEnabled && OscTargetPolicy.ipv4(oscHost) == null)) return false
            return NativeEngine.configureOutputs(
                websocketEnabled,
                websocketPort,
                mapOf(
                    "oscEnabled" to oscEnabled,
                    "oscHost" to oscHost,
                    "oscPort" to oscPort,
                    "oscKneePosition" to oscKneePosition,
                    "oscTrackerMask" to oscTrackerMask,
                ),
            )
        }

        fun isCoreWebsocketOpen(): Boolean = NativeEngine.isWebsocketOpen()

        // Restarts the headset OSC receiver on the stored port.
        fun applyHmdSettings(context: Context) {
            val store = UiSettingsStore(context)
            // The minimal and auto-height flags are written before configureHmd is called.
            NativeEngine.settings["hmdMinimal"] = store.getBoolean(UiSettingsStore.KEY_HMD_MINIMAL, false)
            NativeEngine.settings["hmdAutoHeight"] =
                store.getBoolean(UiSettingsStore.KEY_HMD_AUTO_HEIGHT, UiSettingsStore.DEFAULT_HMD_AUTO_HEIGHT)
            // Receiving defaults to on and the port defaults to 9001 when the store holds neither
            // value.
            NativeEngine.configureHmd(
                store.getBoolean(UiSettingsStore.KEY_HMD_RECEIVE, DEFAULT_HMD_RECEIVE),
                store.getInt(UiSettingsStore.KEY_HMD_PORT, DEFAULT_HMD_PORT),
            )
        }

        fun hmdSnapshot(): HmdState = HmdState(NativeEngine.hmdSnapshot())

        fun copyHmdHistory(buffer: HmdHistoryBuffer): Int = NativeEngine.copyHmdHistory(buffer)

        fun allNodeSnapshots(): FloatArray? = NativeEngine.allNodeSnapshots()

        fun stableMagneticMicrotesla(onlineMask: Int): IntArray? = NativeEngine.stableMagneticMicrotesla(onlineMask)

        /**
         * USB counts as connected exactly when a command sink is set.
         */
        fun isUsbTransportConnected(): Boolean = NativeEngine.commandSink != null

        // Sends the preview's tracker masks when they change or after the surface came back.
        fun syncTrackerStatus(
            groupedFloats: FloatArray?,
            receiverConnected: Boolean,
            offlinePlaying: Boolean,
            offlineStats: LongArray?,
            headingRecording: Boolean,
            replaceFeetAsShoulders: Boolean,
            mirror: Boolean,
        ) {
            // Without a preview surface nothing is computed or sent, and the cached masks stay
            // unchanged.
            if (!trackerPreviewSurfaceAvailable) return
            // Offline playback counts as a connected receiver when deciding which trackers are
            // alive.
            val alive = trackerAliveMask(groupedFloats, receiverConnected || offlinePlaying)
            // The displayed status is the mirrored alive mask combined with whether the headset is
            // alive.
            val status = avatarDisplayTrackerMask(previewTrackerMask(alive, mirror), hmdSnapshot().alive)
            val arm = previewTrackerMask(
                armPreviewTrackerMask(
                    groupedFloats,
                    receiverConnected,
                    offlineStats,
                    headingRecording,
                    NativeEngine.isCalibrated("action"),
                    replaceFeetAsShoulders,
                ),
                mirror,
            )
            // The send is skipped only when something was sent before and both masks equal the
            // last sent ones, so the first call always sends.
            if (lastTrackerStatusSentMs != 0L && status == sentTrackerStatus && arm == sentArmMask) return
            nativeOgreSetTrackerStatus(status)
            updateArmPreviewTrackerMask(arm)
            sentTrackerStatus = status
            sentArmMask = arm
            // The send time also marks that masks have been sent at least once.
            lastTrackerStatusSentMs = SystemClock.elapsedRealtime()
        }

        fun calibrationStatus(): String = NativeEngine.calibrationStatus()

        // Offers the sensor calibration first until one succeeded; submit hands the action calibration to the service,
        // after asking whether to go on without the headset height when it is wanted but no headset data comes.
        fun requestActionPoseCalibration(
            context: Context,
            advanced: Boolean,
            valid: () -> Boolean,
            complete: (CalibrationRequestResult) -> Unit,
        ) {
            // The application context is captured by closures stored in the prompts, so they do
            // not keep the activity alive.
            val appContext = context.applicationContext
            fun submit() {
                val run = { UsbCaptureService.submitActionCalibration(appContext, advanced, valid, complete) }
                val heightWanted = UiSettingsStore(appContext)
                    .getBoolean(UiSettingsStore.KEY_HMD_AUTO_HEIGHT, UiSettingsStore.DEFAULT_HMD_AUTO_HEIGHT)
                // The request goes straight to the service when the auto-height switch is off or
                // headset data is arriving.
                if (!heightWanted || hmdSnapshot().alive) return run()
                // Cancelling the headset prompt reports CANCELLED through
                // HmdCalibrationWarningCallback.
                val cancel = { HmdCalibrationWarningCallback(appContext, complete)(CalibrationRequestResult.CANCELLED) }
                // When another headset prompt is pending, the caller gets BUSY and run and cancel
                // are dropped.
                if (!HmdCalibrationPrompt.offer(run, cancel)) complete(CalibrationRequestResult.BUSY)
            }
            // Once gyro calibration has succeeded, the sensor prompt is skipped entirely.
            if (NativeEngine.isCalibrated("gyro")) return submit()
            // ::submit is passed as the resume step, so after the sensor calibration the same
            // headset check still runs.
            val offered = SensorCalibrationPrompt.offer(
                resume = ActionPoseCalibrationCallback(valid, complete, appContext, advanced, ::submit),
                startSensor = ActionPoseGyroCalibration(appContext),
                complete = complete,
            )
            // BUSY is reported when a sensor prompt is already pending.
            if (!offered) complete(CalibrationRequestResult.BUSY)
        }

        fun configureTrackerDoubleTap(trackerMask: Int, enabled: Boolean, parameters: TapParameters): Boolean {
            // Parameters are normalized before packing, so the bytes always carry the normalized
            // values.
            val p = parameters.normalized()
            // The payload is 13 bytes in little-endian order: 2 for the mask, 1 for the switch, 4
            // for the sensitivity float, 1 each for the interval preset and motion filter, and 4
            // for the impact float. The mask is cut to 16 bits.
            val payload = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(trackerMask.toShort())
                .put((if (enabled) 1 else 0).toByte())
                .putFloat(p.sensitivity.toFloat())
                .put(p.intervalPreset.toByte())
                .put(p.motionFilter.toByte())
                .putFloat(p.impactLimit.toFloat())
            return NativeEngine.sendCommand(NativeEngine.TYPE_TAP_CONFIG, NativeEngine.ALL_NODES, payload.array())
        }

        // A node outside 0..14 shuts down every tracker.
        fun requestShutdown(context: Context, node: Int): Boolean =
            NativeEngine.sendCommand(NativeEngine.TYPE_SHUTDOWN, if (node in 0 until NativeEngine.NODE_COUNT) node else NativeEngine.ALL_NODES)

        /**
         * Receiver and tracker images differ only by this file name prefix.
         */
        private fun firmwarePrefix(isReceiver: Boolean) = if (isReceiver) "receiver_v" else "tracker_v"

        // Versions of the firmware images bundled as assets/firmware/<receiver|tracker>_v<version>.bin.
        fun firmwareVersions(isReceiver: Boolean): List<Int> =
            appContext?.assets?.list(FIRMWARE_FOLDER).orEmpty().mapNotNull { name ->
                name.takeIf { it.startsWith(firmwarePrefix(isReceiver)) && it.endsWith(".bin") }
                    ?.removePrefix(firmwarePrefix(isReceiver))?.removeSuffix(".bin")?.toIntOrNull()
            }

        fun receiverFirmwareVersion(): Int = NativeEngine.receiverFirmware

        fun requestFirmwareUpdate(context: Context, isReceiver: Boolean, version: Int): Boolean {
            // For example, receiver version 12 opens "firmware/receiver_v12.bin". A missing asset
            // or a read failure leaves the image null, and that null is passed on to
            // startFirmwareUpdate.
            val image = runCatching { context.assets.open("$FIRMWARE_FOLDER/${firmwarePrefix(isReceiver)}$version.bin").use { it.readBytes() } }
            return NativeEngine.startFirmwareUpdate(isReceiver, version, image.getOrNull())
        }

        fun cancelFirmwareUpdate(context: Context) = NativeEngine.cancelFirmwareUpdate()

        /**
         * The state is read fresh from NativeEngine on every call.
         */
        fun firmwareUpdateUiState(): FirmwareUpdateUiState =
            FirmwareUpdateUiState(NativeEngine.firmwareRunning(), NativeEngine.firmwareProgress, NativeEngine.firmwareMessage)

        fun startRecording(directory: File): String? = NativeEngine.startRecording(directory)

        // Frames saved, or -1 when the file could not be written.
        fun stopRecording(): Long = NativeEngine.stopRecording()

        fun isRecording(): Boolean = NativeEngine.isRecording()

        fun recordingFrameCount(): Long = NativeEngine.recordingFrames

        fun lastRecordingPath(): String? = NativeEngine.lastRecordingPath

        // Frames loaded from the asset, or a negative error code.
        fun loadBundledOffline(activity: MainActivity, assetName: String): Long =
            runCatching { activity.assets.open(assetName).use(NativeEngine::loadOffline) }.getOrDefault(-1L)

        fun offlineStats(): LongArray? = NativeEngine.offlineStats()

        fun setOfflineLooping(looping: Boolean) {
            NativeEngine.offlineLooping = looping
        }

        fun requestOfflinePlayback(context: Context, playing: Boolean) {
            // Looping is re-read from the store on every request, overriding any earlier
            // setOfflineLooping call.
            NativeEngine.offlineLooping = UiSettingsStore(context)
                .getBoolean(UiSettingsStore.KEY_OFFLINE_LOOPING, UiSettingsStore.DEFAULT_OFFLINE_LOOPING)
            // A false result means that no frames are loaded, and it is logged as an error.
            if (!NativeEngine.playOffline(playing)) {
                AppKeyLog.error("离线播放失败：没有已加载的帧")
            } else if (!playing) {
                AppKeyLog.info("离线播放已暂停")
            } else {
                // The first element of the offline stats is used as the frame count shown in the
                // log.
                val frames = NativeEngine.offlineStats()[0]
                AppKeyLog.success(if (NativeEngine.offlineLooping) "离线播放已开始：$frames 帧（循环）" else "离线播放已开始：$frames 帧")
                // The service shows the playback progress in its notification.
                context.startService(Intent(context, UsbCaptureService::class.java).setAction(UsbCaptureService.ACTION_OFFLINE_PLAYBACK))
            }
        }

        /**
         * Clearing is forwarded to the engine without any log entry.
         */
        fun clearOffline() = NativeEngine.clearOffline()
    }
}
