package com.dradebex.androidui

import androidx.compose.runtime.compositionLocalOf

private object LocalRedirectSliderSelectionFactory :
    () -> RedirectSliderSelection {
    /**
     * Default selection: no value, and every change request is discarded.
     */
    override fun invoke(): RedirectSliderSelection = RedirectSliderSelection(
        null,
        LocalRedirectSliderIgnoreChange
    )
}

/**
 * The slider whose fine adjustment is active; RedirectSliderRow highlights the row whose key is
 * selected.
 */
internal val LocalRedirectSliderSelection = compositionLocalOf(defaultFactory = LocalRedirectSliderSelectionFactory)
