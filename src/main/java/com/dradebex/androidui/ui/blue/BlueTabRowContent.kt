/*
 * Emits one tab button per item into a lazy list: an instance holds the items, the selected index,
 * the palette and a selection callback, and it does its work when invoked with a LazyListScope.
 * Whether a tab is active, meaning its index equals the selected index, decides its animated
 * container and text colors, its bold title, its border and its selected semantics flag. Tapping a
 * tab reports that tab's index through the callback.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implementing the function type lets an instance be passed wherever LazyListScope content is
 * expected.
 */
private class BlueTabRowContent(
    private val items: List<BlueNavItem>,
    private val selected: Int,
    private val palette: BluePalette,
    private val onSelected: (Int) -> Unit,
    @Suppress("UNUSED_PARAMETER") private val dirty: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Items are keyed by position, so each tab's remembered state, such as its color
        // animations, follows the index rather than the item. For example, with selected = 2, only
        // the third tab is active.
        scope.itemsIndexed(
            items = items,
            key = { index, _ -> index },
        ) { index, item ->
            val active = selected == index
            // When the selection changes, the container color animates between the active palette
            // color and transparent, so only the selected tab shows a fill.
            val background by animateColorAsState(
                targetValue = if (active) palette.active else Color.Transparent,
            )
            val textColor by animateColorAsState(
                targetValue = if (active) palette.onActive else palette.muted,
            )
            val tabWidth = BlueUiDimensions.tabMinWidth
            val tabHeight = 48.dp
            val tabModifier = Modifier
                .widthIn(min = tabWidth)
                .height(tabHeight)
                .semantics { this.selected = active }
            val tabShape = RoundedCornerShape(6.dp)
            // Only the active tab gets the 1.dp border, and never under the INDUSTRIAL skin, where
            // even the active tab has none.
            val border = if (!active || LocalBlueTheme.current.skin == BlueSkin.INDUSTRIAL) {
                null
            } else {
                BorderStroke(1.dp, BlueUi.activeBorder)
            }
            val tabColors = ButtonDefaults.textButtonColors(
                containerColor = background,
                contentColor = textColor,
            )
            // The click lambda is remembered with onSelected and index as keys, so it is rebuilt
            // only when one of them changes.
            TextButton(
                onClick = remember(onSelected, index) { { onSelected(index) } },
                modifier = tabModifier,
                shape = tabShape,
                colors = tabColors,
                border = border,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has no content description because the title text below labels the
                    // tab.
                    Icon(
                        painter = painterResource(item.icon),
                        contentDescription = null,
                        modifier = Modifier.size(BlueUiDimensions.icon),
                    )
                    Spacer(Modifier.height(2.dp))
                    // The title is limited to one line with no wrapping, so a long title cannot
                    // grow past the tab's fixed 48.dp height.
                    Text(
                        text = item.title,
                        fontSize = BlueUiDimensions.tabText,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        lineHeight = 14.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
