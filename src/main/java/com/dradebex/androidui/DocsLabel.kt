package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

// 文档按钮文字，13sp，最多两行
internal val DocsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.hmd_docs), fontSize = 13.sp, maxLines = 2)
}
