/*
 * Maps every index to zero, ignoring its argument: invoke(7) returns 0.
 */
package com.dradebex.androidui

internal object ActionPoseZeroIndex : (Int) -> Int {
    override fun invoke(index: Int): Int {
        return 0
    }
}
