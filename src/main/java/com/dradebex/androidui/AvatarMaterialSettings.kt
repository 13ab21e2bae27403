package com.dradebex.androidui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueFormDivider
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import java.util.Locale
import kotlin.math.roundToInt

object AvatarMaterialSettings {
    val specs = listOf(
        Spec(
            key = "offline_gray",
            label = R.string.blue_scene_avatar_gray,
            default = 0.65f,
        ),
        Spec(
            key = "offline_opacity",
            label = R.string.blue_scene_avatar_opacity,
            default = 0.55f,
        ),
    )

    /**
     * Returns one value per spec in the order of specs; stored values pass through the same clamp
     * as defaults.
     */
    fun load(store: UiSettingsStore): FloatArray = specs
        .map { spec -> spec.clamp(store.getFloat(spec.storageKey, spec.default)) }
        .toFloatArray()

    data class Spec(val key: String, val label: Int, val default: Float) {
        // The key passed to sliderKey has a prefix, e.g. "3d.avatar.offline_gray".
        val storageKey: String
            get() = UiSettingsStore.sliderKey("3d.avatar.$key")

        // Non-finite values fall back to the default; the result is kept within 0..1.
        fun clamp(value: Float): Float =
            (value.takeUnless { it.isInfinite() || it.isNaN() } ?: default).coerceIn(0f, 1f)
    }
}

/**
 * One row per entry of specs, AvatarMaterialSettings.specs by default. values is read by the same
 * index, so it needs at least as many entries as specs or the row throws. onChanged gets that index
 * and a value within the entry's range.
 */
@Composable
fun AvatarMaterialSettingsGroup(
    values: List<Float>,
    onChanged: (Int, Float) -> Unit,
    // The scene lamp group reuses these rows with its own title and ranges.
    title: Int = R.string.blue_scene_avatar,
    specs: List<Triple<String, Int, ClosedFloatingPointRange<Float>>> =
        AvatarMaterialSettings.specs.map { spec -> Triple(spec.storageKey, spec.label, 0f..1f) },
) {
    // Holds the selected spec's key rather than its index. Null means no row is highlighted, and
    // at most one row is selected at a time.
    var selectedKey by remember { mutableStateOf<String?>(null) }
    val selectionColor = skeletonAccentColor()
    BlueGroup(title = stringResource(title)) {
        specs.forEachIndexed { index, (key, labelId, range) ->
            val label = stringResource(labelId)
            val isSelected = selectedKey == key
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .background(
                        if (isSelected) selectionColor.copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(5.dp),
                    )
                    .padding(horizontal = 4.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedKey = key }
                        .semantics { selected = isSelected },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BlueFieldLabel(label, modifier = Modifier.weight(1f).padding(end = 8.dp))
                    // Locale.US keeps the decimal point a dot whatever the device locale, so 0.5
                    // shows as "0.50".
                    Text(
                        text = String.format(Locale.US, "%.2f", values[index]),
                        color = BlueUi.colors.text,
                        fontSize = BlueUiDimensions.secondaryText,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // Tapping the row and a reset from the slider both select this row.
                // Values snap to the 0.01 step that the label shows.
                RelativeFineSlider(
                    key = key,
                    range = range,
                    step = 0.01f,
                    snap = { value -> ((value * 100f).roundToInt() / 100f).coerceIn(range) },
                    value = values[index],
                    selected = isSelected,
                    label = label,
                    onSelect = { selectedKey = key },
                    onChange = { value -> onChanged(index, value) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Dividers go only between rows, so n specs give n - 1 dividers.
            if (index != specs.lastIndex) {
                BlueFormDivider()
            }
        }
    }
}

// Adds the HMD bit (0x100) to the tracker mask while the headset is alive.
fun avatarDisplayTrackerMask(trackerMask: Int, hmdAlive: Boolean): Int =
    if (hmdAlive) trackerMask or 0x100 else trackerMask
