package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

/**
 * Bundles the surface and the recording states so toggleRecording can be passed to the UI as a
 * plain (Boolean) -> Unit callback.
 */
private class RecordingToggle(
    private val renderSurface: SurfaceView,
    private val recordingState: MutableState<Boolean>,
    private val operationNotices: OperationNoticeQueue,
    private val recordingPathState: MutableState<String?>,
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
