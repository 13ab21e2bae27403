/*
 * Ignores the given label and always reports a fixed check-for-updates message.
 */
package com.dradebex.androidui

internal class CheckSoftwareUpdateAction(private val onAction: (String) -> Unit) : (String) -> Unit {
    // 检查更新入口转发到操作回调。
    override fun invoke(label: String) = onAction("检查软件更新")
}
