/*
 * A float callback that ignores its value and only reports an output configuration change.
 */
package com.dradebex.androidui

class OutputPanelScaleAction(private val onOutputConfigurationChanged: () -> Unit) : (Float) -> Unit {
    override fun invoke(value: Float) {
        onOutputConfigurationChanged()
    }
}
