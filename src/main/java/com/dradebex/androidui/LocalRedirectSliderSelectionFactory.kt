package com.dradebex.androidui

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
