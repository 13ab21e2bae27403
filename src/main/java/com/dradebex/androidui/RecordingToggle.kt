/*
 * Starts or stops recording from a boolean callback. RecordingToggle binds the surface, the notice
 * queue and three recording states, and forwards each call to toggleRecording. toggleRecording
 * asks the core to start or stop, then updates the states, the log and a notice from the result.
 * The path stored on start is read again on a failed stop, to name the file in the error.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import java.io.File
import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal class RecordingToggle(
    private val renderSurface: SurfaceView,
    private val recordingState: MutableState<Boolean>,
    private val operationNotices: OperationNoticeQueue,
    private val recordingPathState: MutableState<String>,
    private val recordingFrameCountState: MutableState<Long>
) : (Boolean) -> Unit {
    override fun invoke(recording: Boolean) {
        toggleRecording(
            renderSurface,
            recordingState,
            operationNotices,
            recordingPathState,
            recordingFrameCountState,
            recording
        )
    }
}

/**
 * Starts recording into the app-specific recordings directory, or stops it and reports the frames
 * saved. The states follow the result, so a failed start leaves recording off.
 */
internal fun toggleRecording(
    renderSurface: SurfaceView,
    recordingState: MutableState<Boolean>,
    operationNotices: OperationNoticeQueue,
    recordingPathState: MutableState<String>,
    recordingFrameCountState: MutableState<Long>,
    recording: Boolean,
) {
    val context = renderSurface.context
    if (recording) {
        // Falls back to a recordings folder under filesDir when getExternalFilesDir returns null.
        val directory = context.getExternalFilesDir("recordings") ?: File(context.filesDir, "recordings")
        val path = MainActivity.startRecording(directory)
        // No state is written on this path, so the previous path and frame count stay as they
        // were.
        if (path == null) {
            AppKeyLog.error("无法创建录制目录")
            showMessage(operationNotices, "无法创建录制目录", KeyLogLevel.ERROR)
            return
        }
        recordingState.value = true
        recordingPathState.value = path
        recordingFrameCountState.value = 0L
        AppKeyLog.info("开始录制：$path")
        showMessage(operationNotices, "开始录制：$path")
    } else {
        val frames = MainActivity.stopRecording()
        // Recording is marked off before the result is checked, so even a failed save ends the
        // recording state.
        recordingState.value = false
        // Only a negative count means a failed save. Zero or more is success; for example, 0
        // frames still reports completion.
        if (frames < 0L) {
            AppKeyLog.error("录制保存失败：${recordingPathState.value}")
            showMessage(operationNotices, "录制保存失败：${recordingPathState.value}", KeyLogLevel.ERROR)
        } else {
            recordingFrameCountState.value = frames
            AppKeyLog.success("录制完成：$frames 帧")
            showMessage(operationNotices, "录制完成：$frames 帧")
        }
    }
}

