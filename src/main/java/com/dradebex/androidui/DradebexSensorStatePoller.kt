/*
 * Runs until its coroutine is cancelled, each pass copying playback, websocket, recording, USB and
 * calibration state plus per-sensor snapshots into the given MutableState holders. Several holders
 * (lastWebsocketListening, lastDoubleTapCalibration, lastLoggedNodeCount) only remember the
 * previous pass, so logs and dialog changes fire on transitions rather than on every pass.
 * Calibration flags are settled before syncTrackerStatus is called, so its headingRecording
 * argument sees this pass's values.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Polls the capture core every 250 ms and mirrors its state into the UI state holders.
internal suspend fun pollDradebexSensorState(
    settingsStore: UiSettingsStore,
    renderSurface: SurfaceView,
    offlineFrameCount: MutableState<Long>,
    offlineCurrentFrame: MutableState<Long>,
    offlinePlaying: MutableState<Boolean>,
    websocketListening: MutableState<Boolean>,
    lastWebsocketListening: MutableState<Boolean?>,
    recording: MutableState<Boolean>,
    recordingFrameCount: MutableState<Long>,
    recordingPath: MutableState<String>,
    receiverConnected: MutableState<Boolean>,
    actionCalibrationPhase: MutableState<ActionCalibrationPhase?>,
    actionCalibrationProgress: MutableState<ActionCalibrationProgress?>,
    headingPresentation: MutableState<HeadingCalibrationPresentation?>,
    calibrationDialogVisible: MutableState<Boolean>,
    calibrationStatusTracking: MutableState<Boolean>,
    calibrationKind: MutableState<String>,
    lastDoubleTapCalibration: MutableState<Long>,
    calibrationHeightUi: MutableState<HmdCalibrationHeight>,
    calibrationDialogText: MutableState<String>,
    liveNodes: MutableState<List<SensorNodeUi>>,
    selectedNode: MutableState<Int?>,
    lastLoggedNodeCount: MutableState<Int?>,
) {
    while (true) {
        val stats = MainActivity.offlineStats()
        // Index 0 is total frames, 1 the current frame and 2 a playing flag equal to 1; missing
        // stats or short arrays fall back to 0 and false.
        offlineFrameCount.value = stats?.getOrNull(0) ?: 0L
        offlineCurrentFrame.value = stats?.getOrNull(1) ?: 0L
        offlinePlaying.value = stats?.getOrNull(2) == 1L
        val listening = MainActivity.isCoreWebsocketOpen()
        websocketListening.value = listening
        // Starting from null, the first pass always enters this block.
        if (lastWebsocketListening.value != listening) {
            when {
                listening -> AppKeyLog.success("WebSocket 已开始监听")
                lastWebsocketListening.value == true -> AppKeyLog.warning("WebSocket 监听已停止")
                // On a first pass that finds the socket closed, an error is logged only if the
                // websocket setting is enabled, which it is by default; a drop from true is only a
                // warning.
                settingsStore.getBoolean("output.websocket.enabled", true) -> AppKeyLog.error("WebSocket 配置为开启但尚未监听，请检查端口和核心状态")
            }
            lastWebsocketListening.value = listening
        }
        recording.value = MainActivity.isRecording()
        recordingFrameCount.value = MainActivity.recordingFrameCount()
        // A null path leaves the last known path shown.
        MainActivity.lastRecordingPath()?.let { recordingPath.value = it }
        receiverConnected.value = MainActivity.isUsbTransportConnected()
        actionCalibrationPhase.value = UsbCaptureService.actionCalibrationPhase()
        actionCalibrationProgress.value = UsbCaptureService.actionCalibrationProgress()
        headingPresentation.value = UsbCaptureService.headingPresentation()
        // Re-opens the dialog on every pass while an action phase exists, so it cannot stay closed
        // during the phase.
        if (actionCalibrationPhase.value != null && (!calibrationDialogVisible.value || !calibrationStatusTracking.value || calibrationKind.value != "action")) {
            calibrationKind.value = "action"
            calibrationDialogVisible.value = true
            calibrationStatusTracking.value = true
        }
        val doubleTapSequence = UsbCaptureService.doubleTapCalibrationSequence()
        // A changed sequence number marks a new double-tap request: the height resets to a default
        // HmdCalibrationHeight and the dialog opens with the current status.
        if (doubleTapSequence != lastDoubleTapCalibration.value) {
            lastDoubleTapCalibration.value = doubleTapSequence
            calibrationKind.value = "action"
            calibrationHeightUi.value = HmdCalibrationHeight()
            calibrationDialogText.value = MainActivity.calibrationStatus()
            calibrationDialogVisible.value = true
            calibrationStatusTracking.value = true
        }
        if (calibrationStatusTracking.value) {
            val status = MainActivity.calibrationStatus()
            calibrationHeightUi.value = UsbCaptureService.calibrationHeight()
            // A localized cancel message closes the dialog and ends tracking; the text below is
            // still updated with it.
            if (status == AppLanguage.string(renderSurface.context, R.string.hmd_cancelled)) {
                calibrationDialogVisible.value = false
                calibrationStatusTracking.value = false
            }
            if (status.isNotBlank()) {
                calibrationDialogText.value = status
                // A status with a dismiss delay counts as final, so tracking stops unless an
                // action phase is still running; visibility is left unchanged here.
                if (actionCalibrationPhase.value == null &&
                    CalibrationDialogPolicy.dismissDelayMillis(status) != null
                ) {
                    calibrationStatusTracking.value = false
                }
            }
        }
        val nodes = MainActivity.allNodeSnapshots()
        MainActivity.syncTrackerStatus(
            groupedFloats = nodes,
            receiverConnected = receiverConnected.value,
            offlinePlaying = offlinePlaying.value,
            offlineStats = stats,
            headingRecording = calibrationStatusTracking.value || actionCalibrationPhase.value != null || headingPresentation.value?.finished == false,
            replaceFeetAsShoulders = settingsStore.getBoolean("calibration.replace_feet_as_shoulders", false),
            mirror = settingsStore.getBoolean("output.pc.mirror", true),
        )
        // Node slots 0 to 14 are probed; slots for which readSensorNode returns null are skipped.
        liveNodes.value = if (nodes != null) {
            (0..14).mapNotNull { readSensorNode(it, nodes) }
        } else {
            emptyList()
        }
        // Picks the first online node only when nothing is selected.
        if (selectedNode.value == null) {
            selectedNode.value = liveNodes.value.firstOrNull()?.id
        }
        if (lastLoggedNodeCount.value != liveNodes.value.size) {
            when {
                // With an empty list, the warning needs an earlier logged count, so an empty first
                // pass stays silent.
                liveNodes.value.isEmpty() && lastLoggedNodeCount.value != null -> AppKeyLog.warning("当前没有在线传感器")
                liveNodes.value.isNotEmpty() -> AppKeyLog.success("当前 ${liveNodes.value.size} 个传感器在线")
            }
            lastLoggedNodeCount.value = liveNodes.value.size
        }
        delay(250)
    }
}
