/*
 * Submits a shutdown request for one node and reports the outcome both in the key log and as an
 * operation notice. A false return from the activity is reported as a missing USB receiver.
 */
package com.dradebex.androidui

import android.view.SurfaceView

import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal class ShutdownRequestHandler(
    private val renderSurface: SurfaceView,
    private val operationNotices: OperationNoticeQueue,
) : (Int) -> Unit {
    override fun invoke(node: Int) {
        val submitted = MainActivity.requestShutdown(renderSurface.context, node)
        if (submitted) {
            AppKeyLog.info("节点 $node 关机指令已提交")
        } else {
            AppKeyLog.error("节点 $node 关机请求失败：未检测到 USB 接收器")
        }
        showMessage(
            operationNotices,
            if (submitted) "正在等待节点关机确认…" else "关机失败：未检测到 USB 接收器",
            if (submitted) KeyLogLevel.INFO else KeyLogLevel.ERROR,
        )
    }
}
