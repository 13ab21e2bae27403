/*
 * Adds one lazy-list item per visible node id: a row, then a detail panel that animates in only
 * while that id is the expanded one. The extension function builds the content object from the
 * caller's state and applies it to the receiving scope at once. The expanded-id, reveal-id and
 * reveal-serial state holders go into each row's click handler. Readings are read from their state
 * on every composition.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dradebex.androidui.MagneticLevel
import com.dradebex.androidui.SensorNodeUi
import com.dradebex.androidui.stableMagneticDisplay

/** 列表项 slot。 */
private class BlueNodeListLazyContent(
    private val visibleIds: List<Int>,
    private val byId: Map<Int, SensorNodeUi>,
    private val magneticLevels: List<MagneticLevel?>,
    private val selected: Int?,
    private val expandedId: MutableState<Int?>,
    private val revealId: MutableState<Int?>,
    private val revealSerial: MutableState<Int>,
    private val onSelected: (Int) -> Unit,
    private val magneticReadings: MutableState<IntArray?>,
    private val onShutdownRequested: (Int) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Items are keyed by node id, so a row's state stays with its node when visibleIds
        // reorders; ids must be unique, since duplicate keys make the lazy list throw.
        lazyColumn.items(
            count = visibleIds.size,
            key = { visibleIds[it] },
        ) { pos ->
            val id = visibleIds[pos]
            // An id missing from byId still gets a row, with a null node passed to the row and
            // detail.
            val ui = byId[id]
            Column(Modifier.fillMaxWidth()) {
                val magnetic = stableMagneticDisplay(id, ui != null, magneticReadings.value)
                // Indexed by node id, not position, so id 5 needs a list of at least 6 entries.
                val magneticLevel = magneticLevels[id]
                val isSel = selected == id
                // The click lambda is rebuilt only when a key's identity changes, not when the
                // states' values change.
                val onRowClick = remember(
                    id,
                    expandedId,
                    revealId,
                    revealSerial,
                    onSelected,
                ) {
                    blueNodeListRowClick(
                        id = id,
                        onSelected = onSelected,
                        expandedId = expandedId,
                        revealId = revealId,
                        revealSerial = revealSerial,
                    )
                }
                NodeListRow(
                    id = id,
                    node = ui,
                    magnetic = magnetic,
                    magneticLevel = magneticLevel,
                    selected = isSel,
                    onClick = onRowClick,
                )
                // Opening takes 220 ms with a 160 ms fade, and closing takes 220 ms with a shorter
                // 120 ms fade.
                AnimatedVisibility(
                    visible = expandedId.value == id,
                    enter = expandVertically(animationSpec = tween(220)) + fadeIn(animationSpec = tween(160)),
                    exit = shrinkVertically(animationSpec = tween(220)) + fadeOut(animationSpec = tween(120)),
                ) {
                    blueNodeListDetail(
                        id = id,
                        sensorUi = ui,
                        onShutdownRequested = onShutdownRequested,
                    )
                }
            }
        }
    }
}

/**
 * This must run inside a lazy list's content block, because it extends LazyListScope.
 */
internal fun LazyListScope.blueNodeListItems(
    visibleIds: List<Int>,
    nodesById: Map<Int, SensorNodeUi>,
    magneticStates: List<MagneticLevel?>,
    selected: Int?,
    expandedId: MutableState<Int?>,
    revealId: MutableState<Int?>,
    revealSerial: MutableState<Int>,
    onSelected: (Int) -> Unit,
    magneticReadings: MutableState<IntArray?>,
    onShutdownRequested: (Int) -> Unit,
) = BlueNodeListLazyContent(
    visibleIds, nodesById, magneticStates, selected, expandedId, revealId, revealSerial, onSelected,
    magneticReadings, onShutdownRequested,
)(this)
