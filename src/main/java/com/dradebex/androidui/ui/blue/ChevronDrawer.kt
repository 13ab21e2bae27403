/*
 * Draws a filled triangular chevron sized to the DrawScope area, using the palette's muted value;
 * an instance can go wherever a (DrawScope) -> Unit is expected.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class ChevronDrawer(
    private val palette: BluePalette,
    private val expanded: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // Triangle pointing up when expanded, down when collapsed.
        val path =
            Path().apply {
                if (expanded) {
                    // On a 20 by 20 area the points are (4,13), (10,7) and (16,13), so the apex
                    // sits above the base.
                    moveTo(canvas.size.width * 0.2f, canvas.size.height * 0.65f)
                    lineTo(canvas.size.width * 0.5f, canvas.size.height * 0.35f)
                    lineTo(canvas.size.width * 0.8f, canvas.size.height * 0.65f)
                } else {
                    moveTo(canvas.size.width * 0.2f, canvas.size.height * 0.35f)
                    lineTo(canvas.size.width * 0.5f, canvas.size.height * 0.65f)
                    lineTo(canvas.size.width * 0.8f, canvas.size.height * 0.35f)
                }
                // close() joins the last point to the first, so the drawn shape is a complete
                // triangle.
                close()
            }
        canvas.drawPath(path, palette.muted)
    }
}
