/*
 * Puts the shared CancelOnClick handler and CancelLabel content into a Material text button, so
 * each instance reuses the same objects.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// 取消按钮：取消 HMD 校准提示，水平内边距 4dp
@Composable
internal fun CancelButton() {
    TextButton(
        onClick = CancelOnClick,
        contentPadding = PaddingValues(horizontal = 4.dp),
        content = CancelLabel,
    )
}
