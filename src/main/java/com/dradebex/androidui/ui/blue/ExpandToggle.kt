/*
 * Builds a row click callback that toggles the expanded node: a row other than the expanded one
 * becomes expanded and is reported through onSelected, while clicking the expanded row collapses
 * it.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState

/** 选中节点：再次点击已展开的节点则折叠 */
private class ExpandToggle(
    private val id: Int,
    private val onSelected: (Int) -> Unit,
    private val expandedId: MutableState<Int?>,
    private val revealId: MutableState<Int?>,
    private val revealSerial: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (expandedId.value != id) {
            expandedId.value = id
            onSelected(id)
            revealId.value = id
            // Bumped on both paths so a repeated revealId still counts as a new change.
            revealSerial.value++
        } else {
            expandedId.value = null
            revealId.value = null
            revealSerial.value++
        }
    }
}

internal fun blueNodeListRowClick(
    id: Int,
    onSelected: (Int) -> Unit,
    expandedId: MutableState<Int?>,
    revealId: MutableState<Int?>,
    revealSerial: MutableState<Int>,
): () -> Unit = ExpandToggle(id, onSelected, expandedId, revealId, revealSerial)
