/*
 * An integer slider callback that ignores its value and only reports an output configuration
 * change.
 */
package com.dradebex.androidui

class OutputPanelSliderAction(private val onOutputConfigurationChanged: () -> Unit) : (Int) -> Unit {
    override fun invoke(value: Int) {
        onOutputConfigurationChanged()
    }
}
