package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class SkeletonDiagramHandler(
    private val skeletonDiagramDisplay: MutableState<SkeletonDiagramDisplay?>,
) : (SkeletonDiagramDisplay?) -> Unit {
    /**
     * Stores the chosen display as given, null when the external diagram is closed, with no check
     * or persistence.
     */
    override fun invoke(display: SkeletonDiagramDisplay?) {
        skeletonDiagramDisplay.value = display
    }
}
