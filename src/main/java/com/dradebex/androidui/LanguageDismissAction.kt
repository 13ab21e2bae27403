/*
 * Collapses the language dropdown by clearing the expanded flag, which LanguageOptionSelectAction
 * also clears.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class LanguageDismissAction(
    private val expandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expandedState.value = false
    }
}
