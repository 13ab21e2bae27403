/*
 * Adapts a Float-change callback to the no-argument configuration callback, discarding the value.
 */
package com.dradebex.androidui

private class OutputConfigFloatChange3(private val onOutputConfigurationChanged: () -> Unit) : (Float) -> Unit {
    override fun invoke(it: Float) = onOutputConfigurationChanged()
}
