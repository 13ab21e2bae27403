/*
 * Lays out two children: in landscape the first (preview) fills the left area and the second
 * (controls) takes a capped width on the right, while in portrait the preview sits on top at 4:3
 * and the controls fill the height below. Sizes are derived in order (gap, control width, preview
 * area, preview size, control height), each step reusing earlier ones, and both children get fixed
 * constraints.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private class BlueDashboardMeasurePolicy(
    private val landscape: Boolean,
    private val controlWidth: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // The gap is capped at the length of the axis it splits, so the later subtractions start
        // from a non-negative remainder.
        val gap = (if (landscape) 12.dp else 10.dp)
            .roundToPx()
            .coerceAtMost(if (landscape) width else height)
        val controlPixels =
            if (landscape) {
                minOf(
                    controlWidth.roundToPx(),
                    (width - gap).coerceAtLeast(0),
                )
            } else {
                width
            }
        val previewAreaWidth =
            if (landscape) {
                (width - controlPixels - gap).coerceAtLeast(0)
            } else {
                width
            }
        val controlHeightLimit =
            if (landscape) {
                0
            } else {
                minOf(
                    180.dp.roundToPx(),
                    (height - gap).coerceAtLeast(0),
                )
            }
        val previewAreaHeight =
            if (landscape) {
                height
            } else {
                (height - gap - controlHeightLimit).coerceAtLeast(0)
            }
        // In portrait the preview keeps a 4:3 aspect ratio within its area.
        val previewWidth =
            if (landscape) {
                previewAreaWidth
            } else {
                // Widening to Long keeps the height*4 product from overflowing Int; e.g. portrait
                // 1080×2000 px at 1 px per dp gives area height 1810 and a 4:3 width of 2413, so
                // width is 1080 and height is 810.
                minOf(previewAreaWidth, (previewAreaHeight.toLong() * 4 / 3).toInt())
            }
        val previewHeight =
            if (landscape) {
                previewAreaHeight
            } else {
                previewWidth * 3 / 4
            }
        // In that example the controls get 2000-10-810 = 1180 px, well above the 180 dp reserve,
        // because the 4:3 preview leaves vertical space unused.
        val controlMaxHeight =
            if (landscape) {
                height
            } else {
                (height - gap - previewHeight).coerceAtLeast(0)
            }
        val controlPlaceable =
            measurables[1].measure(
                Constraints.fixed(controlPixels, controlMaxHeight),
            )
        val previewPlaceable =
            measurables[0].measure(
                Constraints.fixed(previewWidth, previewHeight),
            )

        return layout(width, height) {
            // Landscape centres the preview on both axes; portrait centres it horizontally and
            // keeps it top-aligned.
            previewPlaceable.placeRelative(
                x = (previewAreaWidth - previewWidth) / 2,
                y = if (landscape) (previewAreaHeight - previewHeight) / 2 else 0,
            )
            controlPlaceable.placeRelative(
                x = if (landscape) previewAreaWidth + gap else 0,
                y = if (landscape) 0 else previewHeight + gap,
            )
        }
    }
}
