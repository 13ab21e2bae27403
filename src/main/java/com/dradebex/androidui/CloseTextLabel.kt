/*
 * Private composable label that shows the close string resource in the palette's accent colour,
 * for use inside a row.
 */
package com.dradebex.androidui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dradebex.androidui.ui.blue.BluePalette

@SuppressLint("ComposableNaming")
@Composable
private fun RowScope.CloseTextLabel(colors: BluePalette) {
    Text(stringResource(R.string.hmd_close), color = colors.accent)
}
