/*
 * Maps any Boolean change to one configuration-changed notification, without passing the value.
 */
package com.dradebex.androidui

private class OutputConfigBooleanChange4(private val onOutputConfigurationChanged: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onOutputConfigurationChanged()
}
