/*
 * Keeps the diagram's zoom scale and pan offset as Compose snapshot state, so composables that
 * read them recompose when either changes, alongside a tap counter.
 */
package com.dradebex.androidui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

internal class SkeletonDiagramTransform {
    var scale by mutableStateOf(1.0f)
    var translation by mutableStateOf(Offset.Zero)
    val taps = CameraRecenterTapCounter()
}
