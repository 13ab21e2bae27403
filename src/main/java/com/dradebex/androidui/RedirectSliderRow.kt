/*
 * Renders one labelled slider row whose value lives in the settings store and in local state keyed
 * by the store key. The label line shows the value with as many decimals as defaultText has. Below
 * it, RelativeFineSlider gets the range, step, a snap function and the shared selection. Each
 * value it reports updates the local state, is written to the store, and is then passed to the
 * caller's onChange. Selection comes from LocalRedirectSliderSelection: the row is selected when
 * the provided key equals its own, and onSelect makes it so.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.bluePanelValueTextSize
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A fine slider bound to a stored Float under key, written verbatim before onChange runs.
 * defaultText is the default value and also sets the shown decimals: "1.000" shows three.
 */
@Composable
internal fun RedirectSliderRow(
    label: String,
    defaultText: String,
    key: String,
    onChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
) {
    val store = LocalUiSettingsStore.current
    val selection = LocalRedirectSliderSelection.current
    // substringAfter returns "" when there is no dot, so "30" gives 0 decimals, "0.0" gives 1 and
    // "1.00" gives 2.
    val decimals = defaultText.substringAfter('.', "").length
    // The store is read once per key. A write made elsewhere shows only after the key changes or
    // the row is composed anew, as RedirectPanel forces with its generation key.
    var value by remember(key) { mutableStateOf(store.getFloat(key, defaultText.toFloat())) }
    // Snaps to whole steps from the range start and rounds to the shown decimals, so 0.1 + 0.2
    // stores 0.3 rather than 0.30000001.
    val snap: (Float) -> Float = remember(range, step, decimals) {
        { target ->
            val stepped = ((target - range.start) / step).roundToInt() * step + range.start
            "%.${decimals}f".format(Locale.US, stepped.coerceIn(range.start, range.endInclusive)).toFloat()
        }
    }
    val description = blueLocalizedText(label)
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BlueFieldLabel(label, Modifier.weight(1f).padding(end = 8.dp))
            // Locale.US keeps the decimal point a dot on every device, matching the
            // format-then-toFloat round trip in snap.
            Text(
                "%.${decimals}f".format(Locale.US, value),
                color = BlueUi.colors.text,
                fontSize = bluePanelValueTextSize(),
                fontFamily = FontFamily.Monospace,
            )
        }
        // As an example of snap with range -30..30, step 0.5 and one decimal, 7.3 gives
        // (7.3+30)/0.5 = 74.6, rounded to 75, giving 37.5-30 = 7.5, stored as 7.5. The store write
        // comes before onChange, so a callback that reads the store sees the new value.
        RelativeFineSlider(
            key = key,
            range = range,
            step = step,
            snap = snap,
            value = value,
            selected = selection.selected == key,
            label = description,
            onSelect = { selection.select(key) },
            onChange = { next ->
                value = next
                store.putFloat(key, next)
                onChange(next)
            },
            modifier = Modifier.fillMaxWidth(),
            adaptive = true,
        )
    }
}
