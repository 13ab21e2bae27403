/*
 * Builds one lazy-list row for each key log entry, showing its time, level label and localized
 * message. The entries are read from a Compose State each time the builder runs. Rows are keyed by
 * entry id, so Compose keeps each row's identity when entries are added or removed.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private class LogPanelLazyContent(
    private val entries: State<List<KeyLogEntry>>,
    private val context: Context
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Reading the list once means the count, key and item lambdas all index the same list,
        // even if the state changes later.
        val items = entries.value
        // Ids must be unique within the list, because Compose lazy lists throw on duplicate keys.
        scope.items(
            count = items.size,
            key = { items[it].id }
        ) { index ->
            val entry = items[index]
            // The label and the message share this color, so a whole row reads as one severity.
            val levelColor = logLevelColor(entry.level)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Formats the epoch milliseconds as 24-hour hours, minutes and seconds in the
                // default time zone, building a new formatter each time the row composes.
                Text(
                    text = SimpleDateFormat("HH:mm:ss", Locale.US)
                        .format(Date(entry.timestampMillis)),
                    color = BlueUi.colors.muted,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 2.dp)
                )
                // Clamping the width to between 32 and 72 dp keeps the message column steady, and
                // longer labels wrap inside that limit.
                Text(
                    text = blueLocalizedText(entry.level.label),
                    color = levelColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier
                        .widthIn(min = 32.dp, max = 72.dp)
                        .padding(top = 2.dp)
                )
                // A weight of 1 gives the message all the width left after the time and label, so
                // long messages wrap inside the row.
                Text(
                    text = localizedLogMessage(context, entry),
                    color = levelColor,
                    fontSize = BlueUiDimensions.body,
                    lineHeight = BlueUiDimensions.bodyLine,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
