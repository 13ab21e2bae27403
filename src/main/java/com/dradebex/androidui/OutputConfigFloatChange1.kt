/*
 * Turns a Float change into a plain configuration-changed call, dropping the new value.
 */
package com.dradebex.androidui

private class OutputConfigFloatChange1(private val onOutputConfigurationChanged: () -> Unit) : (Float) -> Unit {
    override fun invoke(it: Float) = onOutputConfigurationChanged()
}
