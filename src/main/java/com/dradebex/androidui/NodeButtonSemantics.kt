/*
 * Builds a node button's accessibility semantics: the description serves as both content
 * description and click label, and the role is Button.
 */
package com.dradebex.androidui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role

internal class NodeButtonSemantics(
    private val nodeDescription: String,
    private val onToggleNodes: () -> Unit,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = nodeDescription
        semantics.role = Role.Button
        // ToggleNodesClick runs the toggle and returns true, which tells the semantics system the
        // action was handled.
        semantics.onClick(label = nodeDescription, action = ToggleNodesClick(onToggleNodes))
    }
}
