/*
 * Builds one lazy-list row from an index: the entry at that index gives a timestamp, formatted by
 * the shared formatter, and a string resource with arguments, which are joined into a single
 * monospace line.
 */
package com.dradebex.androidui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueUi
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Renders one bridge log row and applies warning colouring.
 */
internal class BridgeLogPanelItem(
    private val items: List<BridgeLogEntry>,
    private val formatter: SimpleDateFormat,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        val prefix = formatter.format(Date(entry.timeMillis))
        // The entry's args are spread as format arguments, so their order must match the
        // placeholders in the message resource.
        val text = stringResource(entry.message, *entry.args.toTypedArray())
        Text(
            "[$prefix] $text",
            color = if (entry.warning) BlueUi.colors.warning else BlueUi.colors.text,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp,
        )
    }
}
