/*
 * Suspends for a fixed time, then removes the notice from the queue by its id.
 */
package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.OperationNotice
import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import kotlinx.coroutines.delay

// Warnings stay visible longer than ordinary notices.
internal suspend fun expireOperationNotice(
    notice: OperationNotice?,
    operationNotices: OperationNoticeQueue,
) {
    // A null notice returns at once, with no delay and no expiry.
    if (notice != null) {
        delay(if (notice.warning) 5_000L else 3_000L)
        operationNotices.expire(notice.id)
    }
}
