/*
 * A stateless validity predicate that always returns true.
 */
package com.dradebex.androidui


internal object ActionPoseAlwaysValid : () -> Boolean {
    override fun invoke(): Boolean = true
}
