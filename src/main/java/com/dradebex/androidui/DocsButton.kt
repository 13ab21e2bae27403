/*
 * Small text button that opens the documentation link through the given URI handler when tapped.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DocsButton(uriHandler: UriHandler) {
    TextButton(
        onClick = OpenDocsUriAction(uriHandler),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // The small font and muted colour keep it secondary to the main controls.
        Text("Docs", fontSize = 11.sp, color = Color(0xFF93A3BA))
    }
}
