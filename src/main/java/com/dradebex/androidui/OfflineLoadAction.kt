/*
 * Logs an info line, then runs the supplied offline-file picker callback.
 */
package com.dradebex.androidui

internal class OfflineLoadAction(
    private val onOfflineLoadRequested: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        AppKeyLog.info("正在打开本地离线文件选择器")
        onOfflineLoadRequested()
    }
}
