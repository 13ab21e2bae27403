/*
 * Private composable label that draws a multiplication sign as a close glyph, in the palette's
 * muted colour at 20 sp, for use inside a row.
 */
package com.dradebex.androidui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dradebex.androidui.ui.blue.BluePalette

@SuppressLint("ComposableNaming")
@Composable
private fun RowScope.CloseIconLabel(colors: BluePalette) {
    Text("×", color = colors.muted, fontSize = 20.sp)
}
