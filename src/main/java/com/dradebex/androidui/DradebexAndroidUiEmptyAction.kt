/*
 * A reusable no-argument callback whose invocation does nothing and returns Unit.
 */
package com.dradebex.androidui

internal object DradebexAndroidUiEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
