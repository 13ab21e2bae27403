/*
 * Maps a calibration status text to how long its dialog stays before closing.
 */
package com.dradebex.androidui

object CalibrationDialogPolicy {
    const val FAILURE_DISMISS_DELAY_MS = 10_000L

    /**
     * Failure phrases are checked first, so a text holding both kinds waits 10 s; success phrases
     * give 0, and blank or unmatched text gives null.
     */
    fun dismissDelayMillis(status: String): Long? {
        val text = status.trim()
        if (text.isEmpty()) return null
        if (listOf(
                "失败", "取消", "拒绝", "异常", "未检测到", "不能开始", "不符合", "不足",
                "未加入", "未启动", "未确认", "超时", "无效", "不支持", "无法开始", "已停止"
            ).any(text::contains)
        ) {
            return FAILURE_DISMISS_DELAY_MS
        }
        if (listOf("已完成", "校准完成", "回写传感器", "升级成功").any(text::contains)) return 0L
        return null
    }
}
