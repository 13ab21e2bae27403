/*
 * Holds a language tag together with the name shown for it.
 */
package com.dradebex.androidui

data class AppLanguageOption(
    val tag: String,
    val name: String,
)
