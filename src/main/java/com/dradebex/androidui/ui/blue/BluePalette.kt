/*
 * Describes one skin's colors and corner radii; each shape property is rebuilt from the radii on
 * every read, so a copy with another radius gets matching shapes.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class BluePalette(
    val background: Color,
    val card: Color,
    val border: Color,
    val slot: Color,
    val slotBorder: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val online: Color,
    val action: Color,
    val onAction: Color,
    val active: Color,
    val onActive: Color,
    val radius: Dp = 16.dp,
    val slotRadius: Dp = 10.dp,
    val warning: Color = Color(0xFFFFA502),
    val error: Color = Color(0xFFFF8585),
) {
    val shape: RoundedCornerShape get() = RoundedCornerShape(radius)
    /**
     * Built from slotRadius, not radius, so controls can round less than cards (10 dp against 16
     * dp by default).
     */
    val controlShape: RoundedCornerShape get() = RoundedCornerShape(slotRadius)

    // Square skins keep square action buttons; rounded skins use a circle.
    val actionShape: RoundedCornerShape get() = if (radius == 0.dp) shape else CircleShape
}
