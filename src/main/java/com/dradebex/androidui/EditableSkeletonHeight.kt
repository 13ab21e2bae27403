/*
 * Shows a labelled field, with a " cm" suffix, where the user can type a new scaled body height.
 * The current height is shown rounded to one decimal. While the field has no focus the text
 * follows that value, and while it is focused the text holds the user's draft. On Done the draft
 * is parsed and turned into a scale against the original height. An accepted value goes to
 * onHeightChanged and focus is cleared; an unparsable or refused value sets the error mark.
 * Gaining focus calls onEdit.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueInputDecoration
import com.dradebex.androidui.ui.blue.BlueUi
import java.util.Locale

/**
 * The scaled body height in cm. A typed height becomes a height scale through SkeletonHeightInput;
 * a height it refuses is marked as an error and nothing is sent.
 */
@Composable
internal fun EditableSkeletonHeight(
    heightCm: Double,
    originalHeightCm: Double,
    isEditing: Boolean,
    onEdit: () -> Unit,
    onHeightChanged: (Float) -> Unit,
) {
    val label = blueLocalizedText("缩放后身高")
    // Locale.US keeps the decimal separator a dot, which matches the '.' allowed by the input
    // filter and the parsing in commit; for example 172.46 is shown as "172.5".
    val shown = String.format(Locale.US, "%.1f", heightCm)
    // remember has no key, so the draft is set once here; later height changes reach it only
    // through the effect below.
    var draft by remember { mutableStateOf(shown) }
    var focused by remember { mutableStateOf(false) }
    var invalid by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Outside typing, the text follows the current height, so a slider or reset change shows here.
    LaunchedEffect(shown, focused) {
        if (!focused) {
            draft = shown
            // focused is a key of the effect, so losing focus reruns it: an uncommitted or refused
            // draft and its error mark are dropped and replaced by the current height.
            invalid = false
        }
    }
    val commit = {
        val scale = draft.toDoubleOrNull()?.let { SkeletonHeightInput.scaleForHeight(it, originalHeightCm) }
        invalid = scale == null
        if (scale != null) {
            onHeightChanged(scale)
            // Focus is cleared only on success, so a refused value stays in the field for
            // correction; once focus clears, the effect resyncs the draft to the new shown height.
            focusManager.clearFocus()
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlueFieldLabel(label, Modifier.weight(1f).padding(end = 8.dp))
        Box(Modifier.width(96.dp)) {
            BasicTextField(
                value = draft,
                onValueChange = { next ->
                    if (next.length <= 6 && next.all { it.isDigit() || it == '.' }) {
                        draft = next
                        invalid = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = label }
                    .onFocusChanged {
                        // onEdit fires only on the change from unfocused to focused, not on every
                        // focus event while the field stays focused.
                        if (it.isFocused && !focused) onEdit()
                        focused = it.isFocused
                    },
                textStyle = skeletonControlTextStyle().copy(color = BlueUi.colors.text, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commit() }),
                singleLine = true,
                cursorBrush = SolidColor(BlueUi.colors.accent),
                decorationBox = { field -> BlueInputDecoration(focused || isEditing, field, invalid) },
            )
        }
        Text(" cm", style = skeletonControlTextStyle().copy(color = BlueUi.colors.muted))
    }
}
