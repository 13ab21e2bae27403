/*
 * Wraps a Boolean callback in a named function object that passes each value through unchanged.
 */
package com.dradebex.androidui

internal class AntiMagneticChangeHandler(
    private val onAntiMagneticChanged: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onAntiMagneticChanged(value)
    }
}
