/*
 * A text field callback that ignores its content and only reports an output configuration change.
 */
package com.dradebex.androidui

class OutputPanelTextFieldAction(private val onOutputConfigurationChanged: () -> Unit) : (String) -> Unit {
    override fun invoke(text: String) {
        onOutputConfigurationChanged()
    }
}
