/*
 * Pairs a slider's selected option, or null, with the callback that selects one.
 */
package com.dradebex.androidui

internal data class RedirectSliderSelection(
    val selected: String?,
    val select: (String) -> Unit
)
