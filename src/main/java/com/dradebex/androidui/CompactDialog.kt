/*
 * Shows a compact modal dialog with a bold title, a height-capped scrollable body, optional extra
 * content and a right-aligned button row, all passed in as composable slots. Colors, shape and
 * text sizes come from BlueUi and BlueUiDimensions. A caller can pass textScrollState to read or
 * drive the body's scroll position; otherwise an internal state is used. Both the dialog window
 * and, when dismissOnContentTap is set, a tap on the content call onDismissRequest.
 */
package com.dradebex.androidui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * textMaxHeight caps only the body, not the whole dialog; reserveButtonSpace lets the body shrink
 * below that cap so the buttons stay on screen.
 */
@Composable
fun CompactDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit = {},
    dismissOnContentTap: Boolean = false,
    leadingButton: @Composable (() -> Unit)? = null,
    textMaxHeight: Dp = 320.dp,
    reserveButtonSpace: Boolean = false,
    textScrollState: ScrollState? = null,
    belowText: @Composable (() -> Unit)? = null
) {
    // Read here, outside Dialog, so these values come from the caller's composition rather than
    // the dialog window's.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Remembered on every call, even when textScrollState is given, so the remembered slots stay
    // the same if the caller later switches between null and a state.
    val internalTextScrollState = rememberScrollState()
    val effectiveTextScrollState = textScrollState ?: internalTextScrollState

    Dialog(onDismissRequest = onDismissRequest) {
        // Carry the caller's (possibly localized) context and configuration into the dialog window.
        CompositionLocalProvider(
            LocalContext provides context,
            LocalConfiguration provides configuration
        ) {
            Surface(
                shape = BlueUi.colors.shape,
                color = BlueUi.colors.card,
                contentColor = BlueUi.colors.text,
                border = BorderStroke(1.dp, BlueUi.colors.border),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (dismissOnContentTap) {
                                // Keyed on onDismissRequest so the tap detector restarts with the
                                // new lambda when the caller passes a different one.
                                Modifier.pointerInput(onDismissRequest) {
                                    detectTapGestures(onTap = { onDismissRequest() })
                                }
                            } else {
                                Modifier
                            }
                        )
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    ProvideTextStyle(
                        TextStyle(
                            fontSize = BlueUiDimensions.pageTitle,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 19.sp
                        )
                    ) {
                        title()
                    }
                    Column(
                        modifier = Modifier
                            .then(if (reserveButtonSpace) Modifier.weight(1f, fill = false) else Modifier)
                            .heightIn(max = textMaxHeight)
                            .verticalScroll(effectiveTextScrollState)
                    ) {
                        ProvideTextStyle(
                            TextStyle(
                                fontSize = BlueUiDimensions.body,
                                lineHeight = BlueUiDimensions.bodyLine
                            )
                        ) {
                            text()
                        }
                    }
                    // Sits outside the scrolling area, so it stays visible while the body scrolls.
                    belowText?.invoke()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // With a leading button, its weighted Box takes all spare width and pushes
                        // the other two buttons right. Without one, Arrangement.End packs them at
                        // the right edge.
                        leadingButton?.let {
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                it()
                            }
                        }
                        // Order matters: confirm comes last, so it sits at the far right. The
                        // default empty dismissButton takes no space.
                        dismissButton()
                        confirmButton()
                    }
                }
            }
        }
    }
}
