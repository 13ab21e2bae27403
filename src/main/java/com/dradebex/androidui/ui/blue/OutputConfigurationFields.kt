/*
 * Renders an address field and a port field that edit drafts owned by the caller, and saves them
 * to the settings store when the port field's Done key fires. Host input is reduced to digits and
 * dots, while port input is reduced to at most five digits. A save first parses the port; on
 * failure it only raises the invalid flag, which shows error text and error styling. On success it
 * writes the trimmed host and the port, then runs the change callback. Focus flags are written by
 * onFocusChanged and read back by the decoration boxes, so the same MutableState instances must be
 * passed on every recomposition.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dradebex.androidui.R
import com.dradebex.androidui.UiSettingsStore

@Composable
internal fun OutputConfigurationFields(
    addressLabel: String,
    focused: MutableState<Boolean>,
    oscHostDraft: MutableState<String>,
    portLabel: String,
    portFocused: MutableState<Boolean>,
    oscPortDraft: MutableState<String>,
    oscPortInvalid: MutableState<Boolean>,
    settings: UiSettingsStore,
    onOutputConfigurationChanged: () -> Unit,
    editingOscHost: MutableState<Boolean>,
) {
    // The two rows are stacked, and the error text appears under the port row only while the port
    // is flagged invalid.
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        ) {
            // Label and field each take weight 1f, so they split the row width equally, with 8dp
            // kept at the label's end.
            BlueFieldLabel(text = addressLabel, modifier = Modifier.weight(1f).padding(end = 8.dp))
            BasicTextField(
                value = oscHostDraft.value,
                onValueChange = {
                    val filtered = it.filter(::isIpv4Character)
                    if (shouldPropagateValue(oscHostDraft.value, filtered)) {
                        // When filtering removes every new character, the filtered text equals the
                        // current draft, so nothing is written.
                        oscHostDraft.value = filtered
                    }
                },
                singleLine = true,
                textStyle = TextStyle(
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.secondaryText,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next,
                ),
                cursorBrush = SolidColor(BlueUi.colors.accent),
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = addressLabel }
                    .onFocusChanged {
                        // This flag is read by the decoration below to draw the focused look.
                        focused.value = it.isFocused
                    },
                decorationBox = { innerTextField ->
                    BlueFormTextFieldDecoration(
                        focused = focused.value,
                        innerTextField = innerTextField,
                    )
                },
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        ) {
            BlueFieldLabel(text = portLabel, modifier = Modifier.weight(1f).padding(end = 8.dp))
            // The host field sets ImeAction.Next with no keyboard actions, so within this
            // composable a save happens only through Done on this field.
            BasicTextField(
                value = oscPortDraft.value,
                onValueChange = {
                    val filtered = it.filter { character -> character.isDigit() }.take(5)
                    if (shouldPropagateValue(oscPortDraft.value, filtered)) {
                        // For example, pasting "80a80x123" keeps the digits "8080123", and take(5)
                        // cuts that to "80801"; five digits still allow values up to 99999, so the
                        // range check at save is still needed.
                        oscPortDraft.value = filtered
                        // Any accepted edit clears the flag, which hides the error text until the
                        // next failed save.
                        oscPortInvalid.value = false
                    }
                },
                singleLine = true,
                textStyle = TextStyle(
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.secondaryText,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        commitOscReceiverSettings(
                            oscHostDraft = oscHostDraft.value,
                            oscPortDraft = oscPortDraft.value,
                            oscPortInvalid = oscPortInvalid,
                            settings = settings,
                            onOutputConfigurationChanged = onOutputConfigurationChanged,
                        )
                        editingOscHost.value = false
                    },
                ),
                cursorBrush = SolidColor(BlueUi.colors.accent),
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = portLabel }
                    .onFocusChanged {
                        // Read by the port decoration, together with the invalid flag.
                        portFocused.value = it.isFocused
                    },
                decorationBox = { innerTextField ->
                    BlueFormTextFieldDecoration(
                        focused = portFocused.value,
                        error = oscPortInvalid.value,
                        innerTextField = innerTextField,
                    )
                },
            )
        }
        // This stays visible from a failed save until the next accepted port edit.
        if (oscPortInvalid.value) {
            Text(
                text = stringResource(R.string.hmd_invalid_port),
                color = BlueUi.colors.error,
                fontSize = BlueUiDimensions.body,
            )
        }
    }
}

/** Characters an IPv4 address can hold: digits and dots. */
internal fun isIpv4Character(c: Char): Boolean = c.isDigit() || c == '.'

/** A draft is written only when the filtered text really differs, so the IME sees no echo. */
internal fun shouldPropagateValue(current: String, next: String): Boolean = current != next

/**
 * Stores the VRChat OSC host and port and reapplies the output; a port outside 1..65535 is
 * refused and only marks the field invalid.
 */
internal fun commitOscReceiverSettings(
    oscHostDraft: String,
    oscPortDraft: String,
    oscPortInvalid: MutableState<Boolean>,
    settings: UiSettingsStore,
    onOutputConfigurationChanged: () -> Unit,
) {
    // toIntOrNull gives null for an empty draft; "0" and "65536" parse but fall outside the range,
    // so all three set the flag.
    val port = oscPortDraft.toIntOrNull()
    if (port == null || port !in 1..65535) {
        oscPortInvalid.value = true
        // On a refused port nothing is stored, the callback is skipped, and both drafts keep their
        // text; the Done handler still clears editingOscHost afterwards.
        return
    }
    settings.putString("output.vrchat_osc.host", oscHostDraft.trim())
    settings.putInt("output.vrchat_osc.port", port)
    // The callback runs only after both writes, so whatever it reapplies reads the new host and
    // port together.
    onOutputConfigurationChanged()
}

/**
 * The error parameter defaults to false, which is why the address field can pass no error state.
 */
@Composable
internal fun BlueFormTextFieldDecoration(
    focused: Boolean,
    innerTextField: @Composable () -> Unit,
    error: Boolean = false,
) {
    // The arguments are passed by position, so they must match BlueInputDecoration's parameter
    // order of focus, content, then error.
    BlueInputDecoration(focused, innerTextField, error)
}
