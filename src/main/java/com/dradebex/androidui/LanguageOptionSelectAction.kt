/*
 * Selects the option's language tag and then collapses the menu, so picking any entry both applies
 * it and closes the dropdown.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class LanguageOptionSelectAction(
    private val selection: AppLanguageSelection,
    private val option: AppLanguageOption,
    private val expandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selection.select(option.tag)
        expandedState.value = false
    }
}
