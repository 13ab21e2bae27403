/*
 * Composable that shows the scene settings panel at full size, passing the preview state and
 * callbacks straight through.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dradebex.androidui.ui.blue.BlueDashboardPage

@Composable
internal fun DashboardSceneSettingsPanel(
    previewEnabled: Boolean,
    onPreviewChanged: (Boolean) -> Unit,
    onOutputConfigurationChanged: () -> Unit,
    onPage: (BlueDashboardPage) -> Unit,
) {
    SceneSettingsPanel(
        modifier = Modifier.fillMaxSize(),
        previewEnabled = previewEnabled,
        onPreviewChanged = onPreviewChanged,
        onOutputConfigurationChanged = onOutputConfigurationChanged,
        onClose = { onPage(BlueDashboardPage.CONTROLS) },
    )
}
