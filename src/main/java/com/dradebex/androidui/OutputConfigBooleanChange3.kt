/*
 * Adapts a Boolean-change callback to the no-argument configuration callback, discarding the
 * value.
 */
package com.dradebex.androidui

private class OutputConfigBooleanChange3(private val onOutputConfigurationChanged: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onOutputConfigurationChanged()
}
