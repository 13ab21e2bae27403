/*
 * Implements the forward arrow's click as a function object that launches a 280 px animated scroll
 * in the caller's scope.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollForwardClick(
    private val scope: CoroutineScope,
    private val scroll: LazyListState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { scroll.animateScrollBy(280f) }
    }
}
