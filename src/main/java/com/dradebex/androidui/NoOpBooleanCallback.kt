/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package com.dradebex.androidui

private object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
