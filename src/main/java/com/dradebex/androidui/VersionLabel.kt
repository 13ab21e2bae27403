/*
 * Composable label that shows an integer version with a "v_" prefix at the tab text size, so 7
 * shows "v_7".
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dradebex.androidui.ui.blue.BlueUiDimensions

@Composable
internal fun RowScope.VersionLabel(version: Int) {
    Text(text = "v_$version", fontSize = BlueUiDimensions.tabText)
}
