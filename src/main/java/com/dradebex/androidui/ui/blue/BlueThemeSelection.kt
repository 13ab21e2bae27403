/*
 * Pairs the current skin with the callback that switches it.
 */
package com.dradebex.androidui.ui.blue

data class BlueThemeSelection(
    val skin: BlueSkin,
    val select: (BlueSkin) -> Unit,
)
