/*
 * Asks for confirmation before a forced shutdown, handing title, message and both buttons to
 * CompactDialog positionally, so their order must match its parameters.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dradebex.androidui.CompactDialog

@Composable
fun BlueShutdownConfirmation(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    CompactDialog(
        onDismiss,
        { Text("要强制关闭 Blue 吗？") },
        { Text("Blue 会关闭设备链路、进入待机并结束当前应用，和“切换 VR”无关。长按可快速关闭。") },
        {
            TextButton(onClick = onConfirm) {
                Text("关闭")
            }
        },
        {
            // Cancel calls onDismiss, so it acts like dismissing the dialog.
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        true,
    )
}
