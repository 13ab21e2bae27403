/*
 * Animates a lazy list forward by 80% of its viewport width: 1000 px scrolls 800.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollTabsForward(scroll: LazyListState) {
    scroll.animateScrollBy(scroll.layoutInfo.viewportSize.width * 0.8f)
}
