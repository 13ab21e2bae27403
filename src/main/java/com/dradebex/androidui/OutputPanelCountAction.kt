/*
 * An integer callback that ignores its value and only reports an output configuration change.
 */
package com.dradebex.androidui

class OutputPanelCountAction(private val onOutputConfigurationChanged: () -> Unit) : (Int) -> Unit {
    override fun invoke(value: Int) {
        onOutputConfigurationChanged()
    }
}
