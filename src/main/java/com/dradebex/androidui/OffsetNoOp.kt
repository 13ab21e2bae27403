/*
 * Shared function object for places that need an Offset callback but take no action.
 */
package com.dradebex.androidui

import androidx.compose.ui.geometry.Offset

private object OffsetNoOp : (Offset) -> Unit {
    override fun invoke(value: Offset) {
        // Offsets are ignored.
    }
}
