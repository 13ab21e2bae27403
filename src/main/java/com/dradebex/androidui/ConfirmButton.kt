/*
 * Works like the cancel button but pairs ConfirmOnClick with ContinueLabel, so the confirm action
 * shows the continue string as its label.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// 继续按钮：确认 HMD 校准提示，水平内边距 4dp
@Composable
internal fun ConfirmButton() {
    TextButton(
        onClick = ConfirmOnClick,
        contentPadding = PaddingValues(horizontal = 4.dp),
        content = ContinueLabel,
    )
}
