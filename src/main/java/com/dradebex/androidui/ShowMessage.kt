package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.OperationNoticeQueue

/**
 * Shows a notice on the dashboard. Callers write the key log themselves, often with other text.
 */
internal fun showMessage(
    operationNotices: OperationNoticeQueue,
    message: String,
    level: KeyLogLevel = KeyLogLevel.INFO,
) {
    operationNotices.showMessage(message, level)
}
