/*
 * Follow-global toggle that clears focus, then applies a BlueTapFollowUpdate to the target node
 * through updateNode with the same configuration state and store.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class BlueTapFollowToggle(
    val focusManager: FocusManager,
    val target: Int,
    val configuration: MutableState<TapConfiguration>,
    val store: TapAssignmentStore,
) : (Boolean) -> Unit {
    override fun invoke(follow: Boolean) {
        focusManager.clearFocus()
        // The update holds the configuration state itself and reads it when invoked, not when it
        // is built.
        updateNode(
            configuration,
            store,
            target,
            BlueTapFollowUpdate(follow, target, configuration),
        )
    }
}
