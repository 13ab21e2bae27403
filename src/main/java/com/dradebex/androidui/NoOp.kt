/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.dradebex.androidui

private object NoOp : () -> Unit {
    override fun invoke() = Unit
}
