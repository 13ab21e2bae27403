/*
 * Stores each measured label size into shared Compose state, replacing the previous size.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class LabelSizeUpdater(
    private val labelSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        labelSize.value = size
    }
}
