/*
 * Shows the most recent app-wide notice as a bordered card that screen readers announce politely,
 * then hides it again. One effect collects the notice events, stores each one in remembered state
 * and clears it later. Each recomposition reads that state and draws nothing while it is null. A
 * notice flagged as a warning gets the palette's warning border instead of the accent border.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dradebex.androidui.AppNotice
import com.dradebex.androidui.AppNotices

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

@Composable
fun BlueInlineNotice(modifier: Modifier = Modifier) {
    // Starts as null, so nothing is drawn until the first event arrives.
    val current = remember { mutableStateOf<AppNotice?>(null) }
    // Each notice stays visible for four seconds; a newer one cancels the pending hide.
    LaunchedEffect(Unit) {
        // collectLatest cancels the running block when a new notice arrives. For example, notices
        // at 0s and 3s leave the second one visible until 7s.
        AppNotices.events.collectLatest { notice ->
            current.value = notice
            delay(4_000)
            // This runs only if no newer notice arrived during the delay.
            current.value = null
        }
    }
    // Returning early skips the Surface entirely, so the padding takes up no space while no notice
    // is shown.
    val notice = current.value ?: return
    val colors = BlueUi.colors
    Surface(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = colors.controlShape,
        color = colors.card,
        border = BorderStroke(1.dp, if (notice.warning) colors.warning else colors.accent),
        shadowElevation = 4.dp,
    ) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(
                notice.message,
                color = colors.text,
                fontSize = BlueUiDimensions.body,
                lineHeight = BlueUiDimensions.bodyLine,
            )
        }
    }
}
