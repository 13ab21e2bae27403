/*
 * Composable row content that draws one TapTrackerTile for each online node id, in ascending order
 * from the sorted set. Each tile's enabled, failed and selected flags are read from the
 * configuration, status and selection states. Clicking a tile makes its id the selected node.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import java.util.SortedSet

internal class BlueTapNodeTilesContent(
    val online: SortedSet<Int>,
    val pulseSequences: SnapshotStateMap<Int, Int>,
    val configuration: MutableState<TapConfiguration>,
    val tapStatus: State<TapConfigurationStatus>,
    val selectedNode: MutableState<Int?>,
    val focusManager: FocusManager,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // key(id) ties each tile's composition to its node id, so a tile keeps its state when
        // other nodes join or leave instead of shifting by position.
        online.forEach { id ->
            key(id) {
                val enabled = readConfiguration(configuration).nodes[id].enabled
                val failed = readTapStatus(tapStatus).failedNodes.contains(id)
                val nodeSelected = readSelectedNode(selectedNode) == id
                // A node that has never pulsed has no map entry and gets sequence 0; a new select
                // action is built for each tile on every recomposition.
                TapTrackerTile(
                    id = id,
                    enabled = enabled,
                    failed = failed,
                    selected = nodeSelected,
                    pulseSequence = pulseSequences[id] ?: 0,
                    onClick = BlueTapNodeSelectAction(focusManager, id, selectedNode),
                )
            }
        }
    }
}
