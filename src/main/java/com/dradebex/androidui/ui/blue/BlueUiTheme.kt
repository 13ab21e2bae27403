/*
 * Wraps content in a Material 3 theme built from a stored skin, and exposes the current skin with
 * a setter through a composition local. The skin name is read from key "blue.ui.skin" and held in
 * Compose state. INDUSTRIAL maps to a light color scheme and every other skin to a dark one. A
 * side effect paints the system bars with the palette background. Picking a skin through
 * LocalBlueTheme updates the state, which recomposes the theme, and writes the name back to the
 * same key.
 */
package com.dradebex.androidui.ui.blue

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.dradebex.androidui.UiSettingsStore

/**
 * Font sizes come from the shared dimensions and line heights are set here, while typography roles
 * not listed keep Material defaults.
 */
private val BlueTypography = Typography(
    titleLarge = TextStyle(
        fontSize = BlueUiDimensions.pageTitle,
        fontWeight = FontWeight.Bold,
        lineHeight = 19.sp
    ),
    titleMedium = TextStyle(
        fontSize = BlueUiDimensions.fieldLabel,
        fontWeight = FontWeight.Bold,
        lineHeight = 17.sp
    ),
    titleSmall = TextStyle(
        fontSize = BlueUiDimensions.groupTitle,
        fontWeight = FontWeight.Bold,
        lineHeight = 17.sp
    ),
    bodyLarge = TextStyle(
        fontSize = BlueUiDimensions.fieldLabel,
        lineHeight = 18.sp
    ),
    bodyMedium = TextStyle(
        fontSize = BlueUiDimensions.body,
        lineHeight = BlueUiDimensions.bodyLine
    ),
    bodySmall = TextStyle(
        fontSize = BlueUiDimensions.caption,
        lineHeight = 15.sp
    ),
    labelLarge = TextStyle(
        fontSize = BlueUiDimensions.secondaryText,
        fontWeight = FontWeight.Medium,
        lineHeight = 15.sp
    ),
    labelMedium = TextStyle(
        fontSize = BlueUiDimensions.tabText,
        lineHeight = 14.sp
    ),
    labelSmall = TextStyle(
        fontSize = 9.5.sp,
        lineHeight = 12.sp
    )
)

/**
 * This default applies when no BlueUiTheme is above the caller: it reports DARK and its setter
 * does nothing, so skin changes made there are dropped.
 */
val LocalBlueTheme = staticCompositionLocalOf { BlueThemeSelection(BlueSkin.DARK) { } }

@Composable
@Suppress("DEPRECATION")
fun BlueUiTheme(settings: UiSettingsStore, content: @Composable () -> Unit) {
    // The state is keyed on settings, so the stored name is read again only when a different store
    // is passed, and later changes go through this state.
    val selected = remember(settings) {
        mutableStateOf(BlueSkin.fromName(settings.getString("blue.ui.skin", BlueSkin.DARK.name)))
    }
    val palette = selected.value.palette
    val colorScheme = if (selected.value == BlueSkin.INDUSTRIAL) {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            secondary = palette.accent,
            background = palette.background,
            onBackground = palette.text,
            surface = palette.card,
            onSurface = palette.text,
            surfaceVariant = palette.slot,
            onSurfaceVariant = palette.muted,
            error = palette.error,
            outline = palette.border
        )
    } else {
        // Among the dark skins, text on the accent color is white only for SHIMMER, and the others
        // reuse the background color.
        darkColorScheme(
            primary = palette.accent,
            onPrimary = if (selected.value == BlueSkin.SHIMMER) Color.White else palette.background,
            secondary = palette.accent,
            background = palette.background,
            onBackground = palette.text,
            surface = palette.card,
            onSurface = palette.text,
            surfaceVariant = palette.slot,
            onSurfaceVariant = palette.muted,
            error = palette.error,
            outline = palette.border
        )
    }
    val view = LocalView.current
    // This is skipped in layout-editor edit mode, where there is no real activity window to
    // recolor.
    if (!view.isInEditMode) {
        SideEffect {
            // The lookup walks context wrappers to find the hosting activity, and without one the
            // bar colors are left unchanged.
            val window = view.context.activity()?.window ?: return@SideEffect
            window.statusBarColor = palette.background.toArgb()
            window.navigationBarColor = palette.background.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // Only the light INDUSTRIAL skin asks for dark bar icons, and the other skins keep
                // light icons over their dark background.
                isAppearanceLightStatusBars = selected.value == BlueSkin.INDUSTRIAL
                isAppearanceLightNavigationBars = selected.value == BlueSkin.INDUSTRIAL
            }
        }
    }
    CompositionLocalProvider(
        LocalBlueTheme provides BlueThemeSelection(selected.value) { next ->
            selected.value = next
            // Storing under the same key that is read above lets the choice survive the next time
            // the theme is created.
            settings.putString("blue.ui.skin", next.name)
        }
    ) {
        MaterialTheme(colorScheme = colorScheme, typography = BlueTypography, content = content)
    }
}

/**
 * The receiver is unwrapped layer by layer until an Activity is found, and a context that is
 * neither yields null. tailrec lets the recursion run as a loop.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}
