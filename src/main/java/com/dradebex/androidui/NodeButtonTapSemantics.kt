/*
 * Sets the same role and click action as NodeButtonSemantics but no contentDescription, so the
 * description appears only as the click label.
 */
package com.dradebex.androidui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role

internal class NodeButtonTapSemantics(
    private val nodeDescription: String,
    private val onToggleNodes: () -> Unit,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Button
        // The action goes through ToggleNodesTap, which also always returns true.
        semantics.onClick(label = nodeDescription, action = ToggleNodesTap(onToggleNodes))
    }
}
