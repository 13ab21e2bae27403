/*
 * Copies each focus change into shared state, which the tap handler reads to decide whether to
 * clear focus.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

/**
 * Tracks room-input focus changes for tap-to-dismiss-keyboard.
 */
internal class CaptureOverlayRoomInputFocusHandler(
    private val roomInputFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        roomInputFocused.value = focused
    }
}
