/*
 * A text callback that ignores its content and only reports an output configuration change.
 */
package com.dradebex.androidui

class OutputPanelTextAction(private val onOutputConfigurationChanged: () -> Unit) : (String) -> Unit {
    override fun invoke(text: String) {
        onOutputConfigurationChanged()
    }
}
