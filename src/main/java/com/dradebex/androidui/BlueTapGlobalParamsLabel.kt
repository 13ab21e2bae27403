/*
 * Composable row label for the global-parameters heading, whose color depends on whether any node
 * is selected.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.bluePanelValueTextSize

internal class BlueTapGlobalParamsLabel(
    val selectedNode: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // With no node selected (null), the label uses the accent color; any selected id,
        // including 0, switches it to the plain text color.
        Text(
            stringResource(R.string.tap_global_parameters),
            color = if (readSelectedNode(selectedNode) == null) BlueUi.colors.accent else BlueUi.colors.text,
            fontSize = bluePanelValueTextSize(),
        )
    }
}
