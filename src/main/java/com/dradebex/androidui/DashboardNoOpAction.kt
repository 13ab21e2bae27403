/*
 * A file-private action object whose invocation does nothing and returns Unit.
 */
package com.dradebex.androidui

private object DashboardNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
