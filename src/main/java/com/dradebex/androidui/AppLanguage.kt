package com.dradebex.androidui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

object AppLanguage {
    /**
     * An empty tag means follow the system locale. Unknown tags normalize to it.
     */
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

    fun normalize(tag: String): String {
        // Matching ignores case but returns the listed tag, so "pt-br" becomes "pt-BR".
        return options.firstOrNull { it.tag.equals(tag, ignoreCase = true) }?.tag ?: AUTOMATIC
    }

    fun preferredTag(context: Context): String =
        normalize(UiSettingsStore(context).getString("system.language", AUTOMATIC))

    fun configuration(source: Configuration, tag: String): Configuration {
        val language = normalize(tag)
        return Configuration(source).apply {
            // Automatic reads the system-wide locales, not the source configuration's, which may
            // already be overridden.
            setLocales(
                if (language == AUTOMATIC) Resources.getSystem().configuration.locales
                else LocaleList(Locale.forLanguageTag(language)),
            )
        }
    }

    /**
     * Each call builds a new context from the stored language. string() resolves text through it.
     */
    fun context(context: Context): Context {
        val source = context.resources.configuration
        return context.createConfigurationContext(configuration(source, preferredTag(context)))
    }

    fun string(context: Context, id: Int, vararg args: Any): String =
        context(context).getString(id, *args)
}
