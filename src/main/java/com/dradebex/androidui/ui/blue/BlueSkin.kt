/*
 * Defines each selectable skin as a string-resource title paired with a complete BluePalette, and
 * maps a stored name back to a skin. All four entries set the same thirteen colours. INDUSTRIAL
 * also sets radius, slotRadius, warning and error, while the other three take BluePalette's
 * defaults for those. fromName is the lookup from a stored value, so the constant names themselves
 * are the stored format.
 */
package com.dradebex.androidui.ui.blue

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.R

/**
 * The selectable skins. Declaration order is the order of the skin dialog, and the name is what
 * "blue.ui.skin" stores.
 */
enum class BlueSkin(@StringRes val title: Int, val palette: BluePalette) {
    /**
     * DARK is also what fromName returns for any name it does not recognise, so it acts as the
     * default skin.
     */
    DARK(
        R.string.blue_skin_dark,
        BluePalette(
            background = Color(0xFF0B0F17),
            card = Color(0xFF121826),
            border = Color(0xFF1E293B),
            slot = Color(0xFF0F172A),
            slotBorder = Color(0xFF334155),
            text = Color(0xFFE2E8F0),
            muted = Color(0xFF94A3B8),
            accent = Color(0xFF38BDF8),
            online = Color(0xFF34D399),
            action = Color(0xFF38BDF8),
            onAction = Color(0xFF0B0F17),
            active = Color(0xFF0C4A6E),
            onActive = Color(0xFFE0F2FE),
        ),
    ),
    CONTRAST(
        R.string.blue_skin_contrast,
        BluePalette(
            background = Color(0xFF0E0417),
            card = Color(0xFF1B082C),
            border = Color(0xFF3A1357),
            slot = Color(0xFF14061F),
            slotBorder = Color(0xFF5B2A80),
            text = Color(0xFFFFFFFF),
            muted = Color(0xFFC4B5FD),
            accent = Color(0xFF00F0FF),
            online = Color(0xFF00FF9C),
            action = Color(0xFFFF0055),
            onAction = Color(0xFFFFFFFF),
            active = Color(0xFFB0003B),
            onActive = Color(0xFFFFFFFF),
        ),
    ),
    SHIMMER(
        R.string.blue_skin_shimmer,
        BluePalette(
            background = Color(0xFF0A1424),
            card = Color(0xFF10213A),
            border = Color(0xFF1C3A63),
            slot = Color(0xFF0D1B30),
            slotBorder = Color(0xFF2B5286),
            text = Color(0xFFF1F6FF),
            muted = Color(0xFF9FB3CF),
            accent = Color(0xFF4DA3FF),
            online = Color(0xFF4ADE80),
            action = Color(0xFF007AFF),
            onAction = Color(0xFFFFFFFF),
            active = Color(0xFF0050A8),
            onActive = Color(0xFFFFFFFF),
        ),
    ),
    // The only light skin, with square corners.
    INDUSTRIAL(
        R.string.blue_skin_industrial,
        BluePalette(
            background = Color(0xFFE5E7EB),
            card = Color(0xFFF3F4F6),
            border = Color(0xFFB0B7C3),
            slot = Color(0xFFFFFFFF),
            slotBorder = Color(0xFF94A1B2),
            text = Color(0xFF1F2937),
            muted = Color(0xFF4B5563),
            accent = Color(0xFF454545),
            online = Color(0xFF07552A),
            action = Color(0xFF454545),
            onAction = Color(0xFFFFFFFF),
            active = Color(0xFF454545),
            onActive = Color(0xFFFFFFFF),
            radius = 0.dp,
            slotRadius = 0.dp,
            warning = Color(0xFF9A5B00),
            error = Color(0xFFB42318),
        ),
    );

    /**
     * entries keeps declaration order and enum names are unique, so at most one skin can match.
     * Renaming a constant makes values that were already stored under the old name fall back to
     * DARK.
     */
    companion object {
        /**
         * An unknown or empty name falls back to DARK.
         */
        fun fromName(name: String): BlueSkin = entries.firstOrNull { it.name == name } ?: DARK
    }
}
