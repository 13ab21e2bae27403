/*
 * Holds one skeleton diagram entry: slot index, value, scaled height and an optional node height.
 */
package com.dradebex.androidui

internal data class SkeletonDiagramDisplay(
    val index: Int,
    val value: Float,
    val scaledHeight: Double,
    val nodeHeight: Triple<Int, String, Double>?,
)
