/*
 * A change handler that takes a slider key and does nothing with it.
 */
package com.dradebex.androidui

internal object LocalRedirectSliderIgnoreChange : (String) -> Unit {
    override fun invoke(key: String) = Unit
}
