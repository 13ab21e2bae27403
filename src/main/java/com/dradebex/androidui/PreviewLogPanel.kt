/*
 * Shows the AppKeyLog entries as a scrolling list and keeps it pinned to the newest entry until
 * the user drags it. Each row has a time, a level label and a message, coloured by level. One
 * followBottom flag is shared by three effects and a button. Dragging clears the flag, settling at
 * the end sets it again, and while it is set each change of the last entry's id jumps to the last
 * index. With no entries, centred placeholder text replaces the list.
 */
package com.dradebex.androidui

import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun PreviewLogPanel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val entries by AppKeyLog.entries.collectAsState()
    val listState = rememberLazyListState()
    // This is true only while a finger drag is active. Flings and scrollToItem calls never set it,
    // so the auto-scroll cannot switch following off by itself.
    val dragging by listState.interactionSource.collectIsDraggedAsState()
    val scope = rememberCoroutineScope()
    // Remembered so one formatter is reused across recompositions. It uses the device's default
    // time zone and a 24-hour clock, giving for example 14:03:07.
    val formatter = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    // Plain remember, not rememberSaveable, so following starts as true again whenever the panel
    // re-enters composition.
    var followBottom by remember { mutableStateOf(true) }

    // A user drag stops auto-following the newest entry.
    LaunchedEffect(dragging) {
        if (dragging) {
            followBottom = false
        }
    }

    // Resume following once scrolling has settled at the end of the list.
    LaunchedEffect(listState, dragging) {
        // This emits whenever either value changes. canScrollForward is false once the last item
        // is fully visible, and also when every entry fits on screen, so following resumes as soon
        // as a drag ends on a short list.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
            .collect { (isScrolling, canScrollForward) ->
                if (!dragging && !isScrolling && !canScrollForward) {
                    followBottom = true
                }
            }
    }

    // Keying on the last entry's id rather than the list size means a new entry triggers the
    // scroll even when the size stays the same.
    val lastKey = entries.lastOrNull()?.id
    LaunchedEffect(lastKey, followBottom) {
        // scrollToItem jumps without animation. The dragging check stops it from fighting a finger
        // that is still on the list.
        if (followBottom && !dragging && entries.isNotEmpty()) {
            listState.scrollToItem(entries.lastIndex)
        }
    }

    Box(modifier = modifier) {
        if (entries.isEmpty()) {
            Text(
                text = blueLocalizedText("等待应用事件…"),
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.body,
                modifier = Modifier.align(Alignment.Center),
            )
        } else {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 0.dp, bottom = 54.dp),
            ) {
                // Stable keys keep each row tied to its entry as the list changes. The ids must be
                // unique, because LazyColumn rejects duplicate keys.
                items(entries, key = { it.id }) { entry ->
                    val tone = logLevelColor(entry.level)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text = formatter.format(Date(entry.timestampMillis)),
                            color = BlueUi.colors.muted,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                        // The width bounds of 32 to 72dp keep the message column roughly aligned
                        // across level labels of different lengths.
                        Text(
                            text = blueLocalizedText(entry.level.label),
                            color = tone,
                            fontSize = 10.sp,
                            modifier = Modifier
                                .widthIn(min = 32.dp, max = 72.dp)
                                .padding(top = 2.dp),
                        )
                        // The weight gives the message whatever width is left in the row, so long
                        // text wraps instead of pushing the row wider.
                        Text(
                            text = localizedLogMessage(context, entry),
                            color = tone,
                            fontSize = BlueUiDimensions.body,
                            lineHeight = BlueUiDimensions.bodyLine,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            if (!followBottom && entries.isNotEmpty()) {
                // Setting followBottom also restarts the effect keyed on it. The launched scroll
                // moves to the entry that was last when the button was clicked.
                TextButton(
                    onClick = {
                        followBottom = true
                        scope.launch { listState.scrollToItem(entries.lastIndex) }
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 6.dp, bottom = 6.dp),
                ) {
                    Text(blueLocalizedText("底部"), fontSize = 10.sp)
                }
            }
        }
    }
}
