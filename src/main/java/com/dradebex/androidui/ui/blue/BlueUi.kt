/*
 * Reads the skin from LocalBlueTheme, giving composables its palette and a per-skin border color
 * for active elements.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

object BlueUi {
    val colors: BluePalette
        @Composable
        @ReadOnlyComposable
        get() = LocalBlueTheme.current.skin.palette

    val activeBorder: Color
        @Composable
        @ReadOnlyComposable
        get() = when (LocalBlueTheme.current.skin) {
            BlueSkin.DARK -> Color(0x8038BDF8)
            BlueSkin.CONTRAST -> Color(0xFFFF0055)
            BlueSkin.SHIMMER -> Color(0xFF007AFF)
            BlueSkin.INDUSTRIAL -> Color(0xFF454545)
        }
}
