/*
 * Handles a tap rule whose dispatch threw: logs the exception, then reports the rule's action as
 * failed.
 */
package com.dradebex.androidui

import android.util.Log

internal class UsbCaptureServiceDispatchTapEventsFailed(
    private val service: UsbCaptureService,
) : (TapRule, Exception) -> Unit {
    override fun invoke(rule: TapRule, err: Exception) {
        Log.w("DradebexCaptureService", "Tap rule ${rule.id} failed", err)
        // Only the failing rule's own node is passed as the source, with false as the result.
        service.reportTapAction(listOf(rule.nodeId), rule.action, false)
    }
}
