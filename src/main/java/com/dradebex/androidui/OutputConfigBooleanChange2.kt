/*
 * Forwards a Boolean change as a bare configuration-changed call and ignores its value.
 */
package com.dradebex.androidui

private class OutputConfigBooleanChange2(private val onOutputConfigurationChanged: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onOutputConfigurationChanged()
}
