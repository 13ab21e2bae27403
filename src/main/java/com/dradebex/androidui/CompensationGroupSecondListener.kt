/*
 * Fires onSettingsChanged for each toggle, dropping both the passed flag and the returned Boolean.
 */
package com.dradebex.androidui

internal class CompensationGroupSecondListener(
    private val onSettingsChanged: () -> Boolean,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onSettingsChanged()
    }
}
