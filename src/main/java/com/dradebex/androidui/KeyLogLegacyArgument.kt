package com.dradebex.androidui

/**
 * Wraps a legacy (Chinese) text argument, which is localized through BlueLegacyText when shown.
 */
data class KeyLogLegacyArgument(val text: String)
