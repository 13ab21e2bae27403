/*
 * Renders the skeleton import block: a hint that import is unavailable, an import action row wired
 * to the callback, and two switch rows given the literal values false and true.
 */
package com.dradebex.androidui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class SkeletonImportSection(private val onAction: (String) -> Unit) {
    @Composable
    fun invoke() {
        PanelHint(stringResource(R.string.blue_skeleton_import_unavailable))
        ActionRow("导入骨架", null, onAction)
        SwitchRow("应用导入骨架", false, "switch.skeleton.apply_imported")
        SwitchRow("显示骨架提示窗", true)
    }
}
