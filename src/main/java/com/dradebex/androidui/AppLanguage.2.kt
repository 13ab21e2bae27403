package com.dradebex.androidui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * Static local with no default, so reading it outside ProvideAppLanguage throws instead of
 * silently using a fallback language.
 */
val LocalAppLanguage = staticCompositionLocalOf<AppLanguageSelection> {
    error("App language must be provided")
}

@Composable
fun ProvideAppLanguage(
    settings: UiSettingsStore,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    val preferences = remember(context) {
        context.applicationContext.getSharedPreferences("dradebex_android_ui", Context.MODE_PRIVATE)
    }
    // Seeded from the stored preference. Later changes arrive through the listener below, not
    // through a remember key.
    var language by remember { mutableStateOf(AppLanguage.preferredTag(context)) }

    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "system.language") {
                language = AppLanguage.preferredTag(context)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Rebuilt only when the base configuration or the selected tag changes, not on every
    // recomposition.
    val localizedContext = remember(context, baseConfiguration, language) {
        context.createConfigurationContext(
            AppLanguage.configuration(baseConfiguration, language),
        )
    }
    // The tag is normalized before it is stored, so the state and the persisted value match.
    val selection = AppLanguageSelection(tag = language) { selected ->
        language = AppLanguage.normalize(selected)
        settings.putString("system.language", language)
    }

    // Both context and configuration are replaced so that resource lookups below use the selected
    // language.
    CompositionLocalProvider(
        LocalUiSettingsStore provides settings,
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedContext.resources.configuration,
        LocalAppLanguage provides selection,
        content = content,
    )
}
