/*
 * Click callback that opens the docs URI through the given handler.
 */
package com.dradebex.androidui

import androidx.compose.ui.platform.UriHandler

internal class OpenDocsUriAction(
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        // Any failure to open is caught and dropped, so the click never throws.
        runCatching { uriHandler.openUri("https://docs.example") }
    }
}
