/*
 * Runs a bundled offline sample load and reports the outcome in both the offline message and the
 * key log. A positive result is treated as a frame count; zero or a negative value is treated as
 * an error code.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class BundledOfflineLoadHandler(
    private val onBundledOfflineLoadRequested: (String) -> Long,
    private val offlineMessage: MutableState<String>,
) : (String) -> Long {
    override fun invoke(assetName: String): Long {
        val result = onBundledOfflineLoadRequested(assetName)
        offlineMessage.value = if (result > 0) "已加载 $assetName：$result 帧" else "加载 $assetName 失败（错误码 $result）"
        if (result > 0) {
            AppKeyLog.success("离线样例已加载：$assetName，共 $result 帧")
        } else {
            AppKeyLog.error("离线样例加载失败：$assetName，错误码 $result")
        }
        return result
    }
}
