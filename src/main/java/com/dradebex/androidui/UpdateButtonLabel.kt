/*
 * Composable button label, kept to one line and ellipsized when too long.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.UpdateButtonLabel(isRunning: Boolean, isThisTarget: Boolean) {
    Text(
        text = blueLocalizedText(if (isRunning && isThisTarget) "升级中…" else "更新固件"),
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
