/*
 * Toggle callback that writes a node's enabled flag through updateNode, using a
 * BlueTapEnabledUpdate, and then may pulse that node.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.SortedSet

internal class BlueTapEnabledToggle(
    val target: Int,
    val online: SortedSet<Int>,
    val configuration: MutableState<TapConfiguration>,
    val store: TapAssignmentStore,
    val pulseSequences: SnapshotStateMap<Int, Int>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        updateNode(configuration, store, target, BlueTapEnabledUpdate(enabled))
        // Only enabling pulses, and only when the target is in the online set; disabling or
        // enabling an offline node gives no pulse.
        if (enabled && target in online) pulse(pulseSequences, target)
    }
}
