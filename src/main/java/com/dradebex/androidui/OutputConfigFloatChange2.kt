/*
 * Forwards a Float change as a bare configuration-changed call and ignores its value.
 */
package com.dradebex.androidui

private class OutputConfigFloatChange2(private val onOutputConfigurationChanged: () -> Unit) : (Float) -> Unit {
    override fun invoke(it: Float) = onOutputConfigurationChanged()
}
