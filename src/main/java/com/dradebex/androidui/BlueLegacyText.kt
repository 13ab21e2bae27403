package com.dradebex.androidui

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

// Turns "{n}" placeholders into lazy capture groups and escapes the literal text between them.
fun blueLegacyPattern(source: String): Regex = buildString {
  // The anchors make the pattern match the whole string, not a part of it.
  append('^')
  var cursor = 0
  Regex("\\{[0-9]+\\}").findAll(source).forEach { match ->
    append(Regex.escape(source.substring(cursor, match.range.first)))
    // Lazy, so "Saved {0} of {1}" splits "Saved 3 of 5" into "3" and "5".
    append("(.+?)")
    cursor = match.range.last + 1
  }
  append(Regex.escape(source.substring(cursor)))
  append('$')
}.toRegex()

@Composable
fun blueLocalizedText(text: String): String {
  val context = LocalContext.current
  return BlueLegacyText.localize(context, text)
}

fun blueLocalizedForApp(context: Context, text: String): String = BlueLegacyText.localize(AppLanguage.context(context), text)

fun blueCanonicalStatus(context: Context, @StringRes id: Int): String {
  val configuration = Configuration(context.resources.configuration)
  // The configuration is a copy, so the caller's context is left unchanged.
  configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
  return context
    .createConfigurationContext(configuration)
    .getString(id)
}

fun localizedLogMessage(context: Context, entry: KeyLogEntry): String {
  // Entries without a resource fall back to localizing the raw message.
  val logResource = entry.resource ?: return BlueLegacyText.localize(context, entry.message)
  val values = logResource.arguments.map { argument ->
    when (argument) {
      is KeyLogResourceArgument -> context.getString(argument.id)
      is KeyLogLegacyArgument -> BlueLegacyText.localize(context, argument.text)
      else -> argument
    }
  }
  // The resolved arguments fill the resource's format placeholders in order.
  return context.getString(logResource.id, *values.toTypedArray())
}
