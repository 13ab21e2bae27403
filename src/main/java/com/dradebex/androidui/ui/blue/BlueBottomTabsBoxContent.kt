/*
 * Draws a bottom tab bar whose layout depends on the width its box reports. At 560 dp or more,
 * every item is an equal-width text button in one row, with fill and text colors animated as the
 * selection changes. Narrower, the items scroll in a LazyRow between back and forward icon buttons
 * that each move the list by 280 px. Selection is passed in as an index and reported back through
 * onSelected, so no selection state is held here. The caller owns the LazyListState and
 * CoroutineScope, and the arrow buttons and their icons all read and drive that same state.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Wide layouts show every tab in one row; narrow ones scroll the tabs between arrow buttons.
@Composable
internal fun BoxWithConstraintsScope.BlueBottomTabsContent(
    compact: Boolean,
    items: List<BlueNavItem>,
    selected: Int,
    c: BluePalette,
    onSelected: (Int) -> Unit,
    scroll: LazyListState,
    scope: CoroutineScope,
) {
    // maxWidth comes from the enclosing BoxWithConstraintsScope. For example, a 600 dp box takes
    // the fixed row and a 400 dp box takes the scrolling row.
    val widePad = maxWidth >= 560.dp
    if (widePad) {
        // selectableGroup groups the tabs for accessibility, and each button below sets its own
        // selected semantics. The bottom padding shrinks from 10 dp to 2 dp when compact.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 4.dp,
                    end = 4.dp,
                    top = 3.dp,
                    bottom = if (compact) 2.dp else 10.dp,
                )
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each button has weight 1f, so the row is split evenly. For example, 5 items in a 600
            // dp box share 592 dp after the 4 dp side paddings, so each gets 118.4 dp.
            items.forEachIndexed { index, item ->
                val isSelected = selected == index
                // When the selection moves, the old tab fades to transparent while the new one
                // fades in. These animations are held by position in the loop, so reordering items
                // moves them to other tabs.
                val bg by animateColorAsState(
                    if (isSelected) c.active else Color.Transparent,
                )
                val fg by animateColorAsState(
                    if (isSelected) c.onActive else c.muted,
                )
                TextButton(
                    onClick = { onSelected(index) },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .semantics { this.selected = isSelected },
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = bg,
                        contentColor = fg,
                    ),
                    border = if (isSelected && LocalBlueTheme.current.skin != BlueSkin.INDUSTRIAL) {
                        // A selected tab gets a 1 dp outline except under the INDUSTRIAL skin,
                        // where only the fill marks it.
                        BorderStroke(1.dp, BlueUi.activeBorder)
                    } else {
                        null
                    },
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                ) {
                    // Destructuring binds by component order of BlueNavItem, not by name.
                    // Reordering its components would swap the icons and label used here.
                    val (selectedIcon, itemLabel, unselectedIcon) = item
                    BlueActionTabContent(
                        icon = if (isSelected) selectedIcon else unselectedIcon,
                        label = itemLabel,
                        selected = isSelected,
                        iconSize = 19.dp,
                    )
                }
            }
        }
    } else {
        // The narrow path puts selectableGroup on the LazyRow rather than on this Row.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 4.dp, top = 3.dp, bottom = if (compact) 2.dp else 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading canScrollBackward during composition means the button is re-enabled or
            // disabled as the list scrolls.
            val canBack = scroll.canScrollBackward
            // 280f is in pixels, not dp. animateScrollBy suspends, so it is launched in the
            // caller's scope.
            IconButton(
                onClick = { scope.launch { scroll.animateScrollBy(-280f) } },
                enabled = canBack,
                modifier = Modifier.size(BlueUiDimensions.iconButton),
            ) {
                BlueArrowIcon(scroll, c)
            }
            LazyRow(
                modifier = Modifier
                    .weight(1f)
                    .selectableGroup(),
                state = scroll,
                horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
                contentPadding = PaddingValues(horizontal = 3.dp),
            ) {
                // Inside LazyRow, this items(count) is the LazyListScope overload, and items.size
                // is the outer list's size. Items have no key, so they are tracked by position.
                items(items.size) { index ->
                    val navItem = items[index]
                    navItem.Content(
                        selected = index == selected,
                        c = c,
                        onClick = { onSelected(index) },
                    )
                }
            }
            val canForward = scroll.canScrollForward
            // The forward action is the ScrollForwardClick object, which launches a +280 px
            // scroll, the mirror of the back lambda.
            IconButton(
                onClick = ScrollForwardClick(scope, scroll),
                enabled = canForward,
                modifier = Modifier.size(BlueUiDimensions.iconButton),
            ) {
                // The icon reads the same scroll state as the button, so it dims exactly when the
                // button is disabled.
                NavNextIcon(scroll, c)
            }
        }
    }
}
