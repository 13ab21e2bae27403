/*
 * Provides the two arrow icons for the scrolling tab row. Each one tints itself from the shared
 * LazyListState: muted while the list can still move in its direction, and the border color once
 * it is at that end.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.R

/**
 * The tint follows canScrollForward, so the icon dims once the last item is fully in view.
 */
@Composable
internal fun NavNextIcon(
    scroll: LazyListState,
    c: BluePalette,
) {
    Icon(
        painter = painterResource(
            R.drawable.ic_blue_arrow_right,
        ),
        contentDescription = stringResource(R.string.blue_nav_next),
        modifier = Modifier.size(BlueUiDimensions.icon),
        tint = if (scroll.canScrollForward) c.muted else c.border,
    )
}

@Composable
internal fun BlueArrowIcon(
    scroll: LazyListState,
    c: BluePalette,
) {
    // Mirror of NavNextIcon: dims once the list is back at its start.
    Icon(
        painter = painterResource(
            R.drawable.ic_blue_arrow_left,
        ),
        contentDescription = stringResource(R.string.blue_nav_previous),
        modifier = Modifier.size(BlueUiDimensions.icon),
        tint = if (scroll.canScrollBackward) c.muted else c.border,
    )
}
