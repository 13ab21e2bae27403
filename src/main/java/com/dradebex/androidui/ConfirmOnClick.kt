/*
 * Single click handler that passes each call on to HmdCalibrationPrompt.confirm.
 */
package com.dradebex.androidui

// 点击后确认 HMD 校准提示
internal object ConfirmOnClick : () -> Unit {
    override fun invoke() {
        HmdCalibrationPrompt.confirm()
    }
}
