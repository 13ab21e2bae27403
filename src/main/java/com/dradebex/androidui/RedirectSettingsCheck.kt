/*
 * Applies the UI's redirect settings and reports a failed apply.
 */
package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal suspend fun redirectSettingsCheck(
    settingsStore: UiSettingsStore,
    operationNotices: OperationNoticeQueue
) {
    if (!applyRedirectSettingsFromUi(settingsStore)) {
        // Failure surfaces as an error-level notice in the queue.
        operationNotices.showMessage("重定向参数未应用，请查看核心日志", level = KeyLogLevel.ERROR)
    }
}
