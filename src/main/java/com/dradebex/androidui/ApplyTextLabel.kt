package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.LocalBluePanelFormText

// 应用按钮文字；面板表单文字样式下用 Normal 字重，否则用 Medium
internal val ApplyTextLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.hmd_apply),
        fontSize = BlueUiDimensions.secondaryText,
        fontWeight = if (LocalBluePanelFormText.current) FontWeight.Normal else FontWeight.Medium,
    )
}
