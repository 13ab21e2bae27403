/*
 * Creates a fresh Compose state for the online-only node filter, starting switched on.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 仅显示已连接的节点 */
private object BlueNodeListOnlineOnly : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
