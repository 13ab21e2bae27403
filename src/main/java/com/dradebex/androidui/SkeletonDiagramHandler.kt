package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class SkeletonDiagramHandler(
    private val skeletonDiagramDisplay: MutableState<SkeletonDiagramDisplay>,
) : (SkeletonDiagramDisplay) -> Unit {
    /**
     * Stores the chosen display mode as given, with no check or persistence.
     */
    override fun invoke(it: SkeletonDiagramDisplay) {
        skeletonDiagramDisplay.value = it
    }
}
