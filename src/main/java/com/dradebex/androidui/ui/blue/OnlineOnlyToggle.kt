/*
 * Copies each checked value into the shared onlineOnly state, so Compose readers of it recompose.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState

/** “仅显示在线”开关回调 */
private class OnlineOnlyToggle(
    private val onlineOnly: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onlineOnly.value = checked
    }
}
