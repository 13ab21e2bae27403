/*
 * Highlights the given action ids (duplicates collapse), waits 400 ms, then clears the whole set.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun tapHomeHighlight(actions: List<Int>, highlighted: MutableState<Set<Int>>) {
    highlighted.value = actions.toSet()
    delay(400)
    highlighted.value = emptySet()
}
