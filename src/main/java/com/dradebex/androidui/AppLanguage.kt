/*
 * Picks the UI locale from the stored "system.language" tag, restricted to the listed options,
 * with AUTOMATIC meaning the device locale. configuration turns a tag into a copied Configuration,
 * context and string apply it for code outside Compose, and ProvideAppLanguage supplies a
 * localized context and configuration to Compose content. The composable keeps the tag in state,
 * updates it from preference changes and from the selection callback, and writes new choices back
 * to the settings store.
 */
package com.dradebex.androidui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

object AppLanguage {
    const val AUTOMATIC = ""

    val options: List<AppLanguageOption> = listOf(
        AppLanguageOption("zh-CN", "简体中文"),
        AppLanguageOption("zh-TW", "繁體中文"),
        AppLanguageOption("en", "English"),
        AppLanguageOption("ja", "日本語"),
        AppLanguageOption("ko", "한국어"),
        AppLanguageOption("de", "Deutsch"),
        AppLanguageOption("es", "Español"),
        AppLanguageOption("fr", "Français"),
        AppLanguageOption("it", "Italiano"),
        AppLanguageOption("pt-BR", "Português (Brasil)"),
        AppLanguageOption("ru", "Русский"),
    )

    /**
     * Case-insensitive match returning the canonical tag: "zh-cn" becomes "zh-CN", while an
     * unlisted tag such as "fr-CA" becomes AUTOMATIC.
     */
    fun normalize(tag: String): String {
        return options.firstOrNull { it.tag.equals(tag, ignoreCase = true) }?.tag ?: AUTOMATIC
    }

    fun preferredTag(context: Context): String =
        normalize(UiSettingsStore(context).getString("system.language", AUTOMATIC))

    fun configuration(source: Configuration, tag: String): Configuration {
        val language = normalize(tag)
        return Configuration(source).apply {
            // Automatic reads locales from Resources.getSystem(), the device setting, not from the
            // source configuration, which may already carry an app locale.
            setLocales(
                if (language == AUTOMATIC) Resources.getSystem().configuration.locales
                else LocaleList(Locale.forLanguageTag(language)),
            )
        }
    }

    fun context(context: Context): Context {
        val source = context.resources.configuration
        // Reads the stored preference on every call, so a new choice applies without caching.
        return context.createConfigurationContext(configuration(source, preferredTag(context)))
    }

    /**
     * Builds a fresh configuration context on every call.
     */
    fun string(context: Context, id: Int, vararg args: Any): String =
        context(context).getString(id, *args)
}

val LocalAppLanguage = staticCompositionLocalOf<AppLanguageSelection> {
    // Reading this outside ProvideAppLanguage throws.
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
    var language by remember { mutableStateOf(AppLanguage.preferredTag(context)) }

    DisposableEffect(preferences) {
        // A null key is delivered when the preferences are cleared, so the tag is reread then as
        // well.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "system.language") {
                language = AppLanguage.preferredTag(context)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // The listener is removed when the preferences object changes or the composable leaves
        // composition.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Keyed on the tag and base configuration, so the localized context is rebuilt only when
    // either changes.
    val localizedContext = remember(context, baseConfiguration, language) {
        context.createConfigurationContext(
            AppLanguage.configuration(baseConfiguration, language),
        )
    }
    // Updates state at once, then persists; the listener may later reread the same value.
    val selection = AppLanguageSelection(tag = language) { selected ->
        language = AppLanguage.normalize(selected)
        settings.putString("system.language", language)
    }

    // Overriding LocalContext and LocalConfiguration makes resource lookups inside content use the
    // chosen locale.
    CompositionLocalProvider(
        LocalUiSettingsStore provides settings,
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedContext.resources.configuration,
        LocalAppLanguage provides selection,
        content = content,
    )
}
