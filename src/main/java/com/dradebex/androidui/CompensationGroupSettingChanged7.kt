/*
 * Runs the settings-changed callback for each float update, ignoring both the value and result.
 */
package com.dradebex.androidui

internal class CompensationGroupSettingChanged7(
    private val onSettingsChanged: () -> Boolean,
) : (Float) -> Unit {
    override fun invoke(_newValue: Float) {
        onSettingsChanged()
    }
}
