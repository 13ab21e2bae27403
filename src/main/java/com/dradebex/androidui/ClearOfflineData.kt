/*
 * A no-argument callback that clears offline data in the core, then logs the clearing and shows a
 * notice.
 */
package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal class ClearOfflineData(
    private val operationNotices: OperationNoticeQueue
) : () -> Unit {
    override fun invoke() {
        MainActivity.clearOffline()
        AppKeyLog.info("离线数据已清除")
        showMessage(operationNotices, "已清除离线数据")
    }
}
