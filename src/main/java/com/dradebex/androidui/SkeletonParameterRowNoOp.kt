/*
 * A shared callback that does nothing, for row actions that need no response.
 */
package com.dradebex.androidui

internal object SkeletonParameterRowNoOp : () -> Unit {
    override fun invoke() {}
}
