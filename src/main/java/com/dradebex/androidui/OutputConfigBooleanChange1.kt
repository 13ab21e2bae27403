/*
 * Turns a Boolean change into a plain configuration-changed call, dropping the new value.
 */
package com.dradebex.androidui

private class OutputConfigBooleanChange1(private val onOutputConfigurationChanged: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onOutputConfigurationChanged()
}
