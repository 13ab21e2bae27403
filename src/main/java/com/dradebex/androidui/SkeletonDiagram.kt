/*
 * Draws a zoomable reference diagram: a skin-dependent preview image with one highlighted segment
 * drawn over it, plus a label card, a gesture hint and an optional title row with a close button.
 * Tap and pinch or drag gestures write scale and translation into a SkeletonDiagramTransform. One
 * graphicsLayer reads them and transforms the image and the Canvas together, so lines placed in a
 * 1368 by 1400 image coordinate space stay on top of the picture. The Canvas draws either a height
 * marker from nodeHeight or, when that is null, a fixed segment chosen by index, through
 * drawSkeletonLine. The colour helpers pick values per skin, and useExternalSkeletonDiagram just
 * combines three flags.
 */
package com.dradebex.androidui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueSkin
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.LocalBlueTheme

/**
 * When nodeHeight is given, it drives both the marker and the card: first picks the marker's y,
 * second is the card label and third is formatted as the card value. The default transform is
 * remembered, so zoom survives recomposition, and a caller can pass its own transform to keep or
 * share that state.
 */
@Composable
internal fun SkeletonDiagram(
    index: Int,
    value: Float,
    scaledHeight: Double,
    nodeHeight: Triple<Int, String, Double>?,
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    transform: SkeletonDiagramTransform = remember { SkeletonDiagramTransform() },
    showHeader: Boolean = true
) {
    // Reads and writes of scale and translation go through property references on transform, so
    // the state lives in that object rather than in this function. Keying remember on transform
    // rebinds them when a different transform is passed.
    var scale by remember(transform) { transform::scale }
    var translation by remember(transform) { transform::translation }
    // The tap handler and the transform handler share this object, so a pinch can clear tap
    // tracking that was started by a tap.
    val taps = transform.taps
    val density = LocalDensity.current
    val accent = skeletonAccentColor()
    val node = skeletonNodeColor()
    val muted = BlueUi.colors.text.copy(alpha = .75f)
    // Decides both the preview drawable and, through the colour helpers, the marker colours.
    val industrialSkin = LocalBlueTheme.current.skin == BlueSkin.INDUSTRIAL
    BoxWithConstraints(
        modifier = modifier.clip(RoundedCornerShape(8.dp)).background(BlueUi.colors.slot),
    ) {
        // Width and height in pixels, used for the zoom centre and the pan limits.
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }
        val scrollHint = stringResource(R.string.blue_skeleton_gestures)
        // This formatted scaledHeight is the card value for index 0 when nodeHeight is null.
        val label=stringResource(R.string.blue_skeleton_height_value,scaledHeight)
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(transform,w,h) {
                    // When taps.tap accepts this tap's uptime, position and a 48 dp distance, the
                    // view returns to scale 1 with no offset.
                    detectTapGestures { tap ->
                        if (taps.tap(SystemClock.uptimeMillis(), tap.x, tap.y, 48.dp.toPx())) {
                            scale = 1f
                            translation = Offset.Zero
                        }
                    }
                }
                .pointerInput(transform, w, h) {
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        taps.reset()
                        val o = scale
                        // New scale is the old one times this frame's zoom, held to 0.8 through 3.
                        // Because of the clamp, ratio can be 1 even while the fingers keep
                        // pinching.
                        val n = (o * zoom).coerceIn(0.8f, 3f)
                        val ratio = n / o
                        // The centre of the zoomed box below, padded 8 dp at the top and 22 dp at the bottom.
                        val c = Offset(w / 2f, (h + 8.dp.toPx() - 22.dp.toPx()) / 2f)

                        // Keeps the content point under the centroid fixed while scaling about c,
                        // which is where graphicsLayer scales by default. Example with density 1
                        // and w = h = 1000: c = (500, 493). At scale 1 with zoom 2, centroid (700,
                        // 493) and no pan, t = (200, 0) × (1 − 2) = (−200, 0). The point 200 px
                        // right of centre is pushed to 400 px by scaling and pulled back to 200 px
                        // by the shift.
                        val t = translation * ratio + (centroid - c) * (1f - ratio) + pan
                        // Pan limits grow with scale. At n = 1 the offset may reach 0.8 of the
                        // width or height, and at n = 3 it may reach 1.8.
                        val hx = w * (.3f + .5f * n)
                        val hy = h * (.3f + .5f * n)
                        translation = Offset(t.x.coerceIn(-hx, hx), t.y.coerceIn(-hy, hy))
                        // Scale is written last because the translation above must use the old
                        // scale o through ratio.
                        scale = n
                    }
                }) {
            // Padding comes before graphicsLayer, so the layer's centre is the padded box's
            // centre, which is the c used by the transform gesture.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 22.dp)
                    .graphicsLayer {
                        scaleX = scale; scaleY = scale
                        translationX = translation.x; translationY = translation.y
                    }) {
                // Image and Canvas share the layer, so they zoom and pan as one.
                Image(
                    painterResource(if (industrialSkin) R.drawable.skeleton_tpose_preview_light else R.drawable.skeleton_tpose_preview),
                    null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // Everything here is drawn before the layer scales it, so stroke widths and radii
                // are divided by scale to keep a constant on-screen size. For example, 2 dp at
                // scale 2 draws 1 dp, which the layer shows as 2 dp.
                Canvas(Modifier.fillMaxSize()) {
                    // Fits the 1368 by 1400 space inside the canvas and centres it, the same rule
                    // as ContentScale.Fit. Example: a 684 by 1400 canvas gives s = min(0.5, 1.0) =
                    // 0.5, l = 0 and t = (1400 − 700) / 2 = 350, so image point (1000, 1350) lands
                    // at (500, 1025).
                    val s = minOf(size.width / 1368f, size.height / 1400f)
                    val l = (size.width - 1368f * s) / 2f
                    val t = (size.height - 1400f * s) / 2f


                    if (nodeHeight != null) {
                        // Maps the node number to an image y that matches a segment endpoint in
                        // the index branch below. Values not listed, such as 0 or 5, fall to 1350,
                        // the same y as the bottom tick.
                        val capturedNodeYOnImage = when (nodeHeight.first) {
                            1 -> 110f; 2 -> 294f; 3 -> 455f
                            4 -> 575f; 6 -> 710f; 7 -> 996f
                            8 -> 1270f; else -> 1350f
                        }
                        // Passing node as the last argument overrides the accent default, so the
                        // whole marker, dots included, uses the node colour. The line runs
                        // vertically at x 1000 from the node's y down to 1350.
                        drawSkeletonLine(
                            accent = accent,
                            l,
                            s,
                            t,
                            scale,
                            1000f,
                            capturedNodeYOnImage,
                            1000f,
                            1350f,
                            node
                        )
                        // 水平线：把图片坐标点映射到 Canvas 绘制
                        fun canvasPoint(x: Float, y: Float) = Offset(l + x * s, t + y * s)

                        // Together with the bottom line, this draws ticks from x 760 to 1000, one
                        // at the node's y and one at 1350. They have no dots and use butt caps,
                        // unlike drawSkeletonLine.
                        val horizLeftCanvas = canvasPoint(760f, capturedNodeYOnImage)
                        val horizRightCanvas = canvasPoint(1000f, capturedNodeYOnImage)
                        drawLine(
                            color = node,
                            start = horizLeftCanvas,
                            end = horizRightCanvas,
                            strokeWidth = 1.5.dp.toPx() / scale
                        )
                        // 底部水平线
                        drawLine(
                            color = node,
                            start = canvasPoint(760f, 1350f),
                            end = canvasPoint(1000f, 1350f),
                            strokeWidth = 1.5.dp.toPx() / scale
                        )
                    } else {
                        // Each index draws one accent segment from fixed image coordinates. Index
                        // values with no branch draw nothing on the canvas, but the card below
                        // still reads SkeletonParameters.all[index].
                        when (index) {
                            0 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                1040f,
                                48f,
                                1040f,
                                1350f
                            )

                            1 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                770f,
                                110f,
                                770f,
                                294f
                            )

                            2 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                800f,
                                294f,
                                800f,
                                455f
                            )

                            3 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                820f,
                                455f,
                                820f,
                                575f
                            )

                            4 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                820f,
                                575f,
                                820f,
                                710f
                            )

                            5 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                548f,
                                290f,
                                828f,
                                290f
                            )

                            6 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                540f,
                                710f,
                                540f,
                                996f
                            )

                            7 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                540f,
                                996f,
                                540f,
                                1270f
                            )

                            8 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                540f,
                                1270f,
                                540f,
                                1350f
                            )

                            // Indices 9 and 13 draw a muted outline under the accent segment,
                            // sharing a point-mapping helper and a stroke width that is also
                            // divided by scale.
                            9, 13 -> {
                                fun ip(x: Float, y: Float) = Offset(l + x * s, t + y * s)
                                val k = 2.dp.toPx() / scale
                                if (index == 9) {
                                    // An open five-point polyline that is stroked, not filled,
                                    // because the style passed to drawPath is Stroke.
                                    val f = Path().apply {
                                        moveTo(
                                            ip(
                                                1020f,
                                                1070f
                                            ).x, ip(1020f, 1070f).y
                                        )
                                        lineTo(ip(1020f, 1150f).x, ip(1020f, 1150f).y)
                                        lineTo(ip(1250f, 1150f).x, ip(1250f, 1150f).y)
                                        lineTo(ip(1190f, 1120f).x, ip(1190f, 1120f).y)
                                        lineTo(ip(1090f, 1100f).x, ip(1090f, 1100f).y)
                                    }
                                    drawPath(f, muted, style = Stroke(width = k))

                                    drawSkeletonLine(
                                        accent,
                                        l,
                                        s,
                                        t,
                                        scale,
                                        1020f,
                                        1190f,
                                        1250f,
                                        1190f
                                    )
                                } else {
                                    // Both the top-left corner and the size are in image units
                                    // times s, so the oval keeps its place on the picture at any
                                    // canvas size.
                                    drawOval(
                                        muted,
                                        ip(1030f, 100f),
                                        Size(140f * s, 180f * s),
                                        style = Stroke(width = k)
                                    )

                                    drawLine(
                                        color = muted,
                                        start = ip(1140f, 150f),
                                        end = ip(1220f, 150f),
                                        strokeWidth = k
                                    )

                                    drawSkeletonLine(
                                        accent,
                                        l,
                                        s,
                                        t,
                                        scale,
                                        1100f,
                                        300f,
                                        1220f,
                                        300f
                                    )
                                }
                            }

                            10 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                828f,
                                290f,
                                1065f,
                                290f
                            )

                            11 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                1065f,
                                290f,
                                1230f,
                                290f
                            )

                            12 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                625f,
                                710f,
                                750f,
                                710f
                            )

                            14 -> drawSkeletonLine(
                                accent,
                                l,
                                s,
                                t,
                                scale,
                                685f,
                                125f,
                                760f,
                                125f
                            )

                        }
                    }
                }
            }
            // The card, side-view note, hint and header sit in the outer Box, outside the
            // graphicsLayer, so they neither zoom nor pan.
            val activeParameter = SkeletonParameters.all[index]
            // A non-null nodeHeight wins. Otherwise index 0 gets a fixed localized label, and any
            // other index gets its parameter's label.
            val resolvedLabel = nodeHeight?.second ?: if (index == 0) blueLocalizedText("缩放后身高") else blueLocalizedText(activeParameter.label)
            // The value uses the same order: nodeHeight.third formatted as a height, then
            // scaledHeight for index 0, then the parameter's own format of value.
            val resolvedValue = nodeHeight?.let { stringResource(R.string.blue_skeleton_height_value,it.third) } ?: if (index == 0) label else activeParameter.format(value)
            // The card is lifted 40 dp from the bottom and limited to 160 dp wide. Its text takes
            // the node colour when nodeHeight is set, so it matches the marker lines.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 8.dp, top = 0.dp, end = 0.dp, bottom = 40.dp)
                    .widthIn(max = 160.dp)
                    .background(BlueUi.colors.card.copy(alpha = 0.85f),
                        RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            ) {
                Text(
                    resolvedLabel,
                    color = if (nodeHeight != null) node else accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    resolvedValue,
                    color = if (nodeHeight != null) node else accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // Shown under the same condition that draws the extra outlines for indices 9 and 13.
            if (nodeHeight == null && (index == 9 || index == 13)) {
                Text(
                    stringResource(R.string.blue_skeleton_side_view),
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(start = 8.dp, top = 38.dp, end = 8.dp, bottom = 0.dp),
                    color = BlueUi.colors.muted,
                    fontSize = 10.sp,
                )
            }
            // The gesture hint is always shown, limited to two centred lines.
            Text(
                scrollHint,
                modifier = Modifier.align(Alignment.BottomCenter).padding(4.dp)
                    .background(BlueUi.colors.card.copy(alpha = .85f),
                        RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = BlueUi.colors.muted, fontSize = 9.sp, textAlign = TextAlign.Center, maxLines = 2
            )
            // With showHeader false, the diagram has no title and no close button, so the caller
            // must supply its own way to dismiss it.
            if (showHeader) {
                Row(Modifier.align(Alignment.TopCenter).fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        color = BlueUi.colors.text,
                        fontSize = BlueUiDimensions.fieldLabel,
                        fontWeight = FontWeight.Bold
                    )
                    TextButton(onClick = onClose, Modifier.size(BlueUiDimensions.iconButton),
                        contentPadding = PaddingValues(0.dp)) { Text("×",
                        color = BlueUi.colors.text) }
                }
            }
        }
    }
}

// --- 辅助绘图函数 ---

private fun DrawScope.drawSkeletonLine(
    accent: Color,
    l: Float,
    s: Float,
    t: Float,
    scale: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    color: Color = accent

) {
    // 图片坐标 -> Canvas 坐标 映射
    val pStart = Offset(l + x1 * s, t + y1 * s)
    val pEnd = Offset(l + x2 * s, t + y2 * s)

    // The line and dots are divided by the same scale as the other strokes, so they keep the same
    // on-screen thickness at any zoom.
    drawLine(
        color = color,
        start = pStart,
        end = pEnd,
        strokeWidth = 2.dp.toPx() / scale,
        cap = StrokeCap.Round
    )
    // Dots are drawn after the line, so they cover its round caps at both ends. A zero-length
    // segment shows as a single dot.
    drawCircle(
        color = color,
        radius = 3.dp.toPx() / scale,
        center = pStart
    )
    drawCircle(
        color = color,
        radius = 3.dp.toPx() / scale,
        center = pEnd
    )
}

/**
 * Node colour depends only on whether the skin is INDUSTRIAL.
 */
@Composable fun skeletonNodeColor(): Color = if (LocalBlueTheme.current.skin == BlueSkin.INDUSTRIAL) Color(0xFF07552A) else Color(0xFF45D47E)
/**
 * SHIMMER and INDUSTRIAL get fixed colours, and every other skin uses the theme's accent.
 */
@Composable fun skeletonAccentColor(): Color = when (LocalBlueTheme.current.skin) { BlueSkin.INDUSTRIAL -> Color(0xFF374151); BlueSkin.SHIMMER -> Color(0xFF65B2FF); else -> BlueUi.colors.accent }
/**
 * True only when all three flags are true.
 */
fun useExternalSkeletonDiagram(isHorizonOs: Boolean, wide: Boolean, editingSkeleton: Boolean): Boolean =
    isHorizonOs && wide && editingSkeleton
