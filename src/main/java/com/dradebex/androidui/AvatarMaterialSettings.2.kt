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

/**
 * One row per entry of AvatarMaterialSettings.specs. values is read by the same index, so it needs
 * at least as many entries as specs or the row throws. onChanged gets that index and a value
 * within 0..1.
 */
@Composable
fun AvatarMaterialSettingsGroup(values: List<Float>, onChanged: (Int, Float) -> Unit) {
    // Holds the selected spec's key rather than its index. Null means no row is highlighted, and
    // at most one row is selected at a time.
    var selectedKey by remember { mutableStateOf<String?>(null) }
    val selectionColor = skeletonAccentColor()
    BlueGroup(title = stringResource(R.string.blue_scene_avatar)) {
        AvatarMaterialSettings.specs.forEachIndexed { index, spec ->
            val label = stringResource(spec.label)
            val isSelected = selectedKey == spec.key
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
                        .clickable { selectedKey = spec.key }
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
                RelativeFineSlider(
                    storageKey = spec.storageKey,
                    valueRange = 0f..1f,
                    step = 0.01f,
                    formatLabel = { value -> String.format(Locale.US, "%.2f", value) },
                    value = values[index],
                    selected = isSelected,
                    label = label,
                    onResetSelection = { selectedKey = spec.key },
                    onValueChange = { value -> onChanged(index, value) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                )
            }
            // Dividers go only between rows, so n specs give n - 1 dividers.
            if (index != AvatarMaterialSettings.specs.lastIndex) {
                BlueFormDivider()
            }
        }
    }
}

// Adds the HMD bit (0x100) to the tracker mask while the headset is alive.
fun avatarDisplayTrackerMask(trackerMask: Int, hmdAlive: Boolean): Int =
    if (hmdAlive) trackerMask or 0x100 else trackerMask
