/*
 * A switch callback that ignores its value and only reports an output configuration change.
 */
package com.dradebex.androidui

class OutputPanelSwitchAction(private val onOutputConfigurationChanged: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onOutputConfigurationChanged()
    }
}
