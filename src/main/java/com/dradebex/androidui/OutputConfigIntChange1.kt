/*
 * Turns an Int change into a plain configuration-changed call, dropping the new value.
 */
package com.dradebex.androidui

private class OutputConfigIntChange1(private val onOutputConfigurationChanged: () -> Unit) : (Int) -> Unit {
    override fun invoke(it: Int) = onOutputConfigurationChanged()
}
