/*
 * Forwards an Int change as a bare configuration-changed call and ignores its value.
 */
package com.dradebex.androidui

private class OutputConfigIntChange2(private val onOutputConfigurationChanged: () -> Unit) : (Int) -> Unit {
    override fun invoke(it: Int) = onOutputConfigurationChanged()
}
