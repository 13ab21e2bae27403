/*
 * Single click handler that passes each call on to HmdCalibrationPrompt.cancel.
 */
package com.dradebex.androidui

// 点击后取消 HMD 校准提示
internal object CancelOnClick : () -> Unit {
    override fun invoke() {
        HmdCalibrationPrompt.cancel()
    }
}
