package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueUi

// 关闭符号 ×，18sp，使用 muted 颜色
internal val CloseSymbolLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "×",
        color = BlueUi.colors.muted,
        fontSize = 18.sp,
    )
}
