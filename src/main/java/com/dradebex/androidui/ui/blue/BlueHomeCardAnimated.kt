/*
 * Lays out card content in a plain column while providing true for LocalBluePanelFormText, so
 * composables nested inside read that flag.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun AnimatedVisibilityScope.BlueHomeCardAnimated(content: @Composable ColumnScope.() -> Unit) {
    CompositionLocalProvider(LocalBluePanelFormText provides true) {
        BlueHomeCardColumn(content)
    }
}
