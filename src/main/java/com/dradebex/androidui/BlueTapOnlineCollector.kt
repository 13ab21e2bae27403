/*
 * Flow collector that turns each emitted list of node ids into pulses, skipping ids that are not
 * in the current online set.
 */
package com.dradebex.androidui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.SortedSet
import kotlinx.coroutines.flow.FlowCollector

internal class BlueTapOnlineCollector(
    val currentOnline: State<SortedSet<Int>>,
    val pulseSequences: SnapshotStateMap<Int, Int>,
) : FlowCollector<List<Int>> {
    /**
     * The online set is read again for every id, so with value [1, 4] and online {1, 2}, only node
     * 1 pulses; a duplicated id is pulsed once per occurrence.
     */
    override suspend fun emit(value: List<Int>) {
        // Only nodes that are currently online get a pulse.
        for (id in value.filter { readOnline(currentOnline).contains(it) }) pulse(pulseSequences, id)
    }
}
