/*
 * Pairs the current language tag with a callback that selects a tag.
 */
package com.dradebex.androidui

data class AppLanguageSelection(
    val tag: String,
    val select: (String) -> Unit,
)
