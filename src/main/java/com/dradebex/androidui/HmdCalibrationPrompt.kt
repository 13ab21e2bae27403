package com.dradebex.androidui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds at most one pending headset-height prompt of a calibration request (the headset height is
 * wanted but no headset data arrives); visible tells the dialog to show. confirm continues the
 * request without it and cancel abandons the request. Callbacks run after the lock is released.
 */
internal object HmdCalibrationPrompt {
    private class Pending(val confirm: () -> Unit, val cancel: () -> Unit)

    private var pending: Pending? = null
    private val mutableVisible = MutableStateFlow(false)

    val visible: StateFlow<Boolean> = mutableVisible.asStateFlow()

    @Synchronized
    fun offer(confirm: () -> Unit, cancel: () -> Unit): Boolean {
        // A second offer while one is pending is refused and its callbacks are never called.
        if (pending != null) return false
        pending = Pending(confirm, cancel)
        mutableVisible.value = true
        return true
    }

    fun confirm() {
        take()?.confirm?.invoke()
    }

    fun cancel() {
        take()?.cancel?.invoke()
    }

    @Synchronized
    private fun take(): Pending? {
        val current = pending
        pending = null
        mutableVisible.value = false
        return current
    }
}

@Composable
internal fun HmdCalibrationPromptDialog() {
    val visible by HmdCalibrationPrompt.visible.collectAsState()
    if (!visible) return
    CompactDialog(
        onDismissRequest = HmdCalibrationCancel,
        title = { Text(blueLocalizedText("动作校准")) },
        text = {
            Column {
                Text(stringResource(R.string.hmd_waiting))
                Text(stringResource(R.string.hmd_height_result_hint), color = BlueUi.colors.muted, fontSize = BlueUiDimensions.caption)
            }
        },
        confirmButton = { ConfirmButton() },
        dismissButton = { CancelButton() },
    )
}
