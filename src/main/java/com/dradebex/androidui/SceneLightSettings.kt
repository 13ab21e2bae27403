/*
 * Defines the adjustable scene-lamp parameters with their defaults and ranges, loads them from a
 * UiSettingsStore clamped into range, and draws the scene settings panel. The panel reads the lamp
 * values, the avatar material values and three render toggles from the store into Compose state
 * once. It then draws a title row with a close button and a divider. Finally it hands that state,
 * the store and the callbacks to SceneSettingsColumnContent with the form-text local enabled.
 */
package com.dradebex.androidui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.LocalBluePanelFormText

object SceneLightSettings {
    /**
     * key names the stored value, label is a string resource id, and default and range bound what
     * clamp returns.
     */
    data class Spec(
        val key: String,
        val label: Int,
        val default: Float,
        val range: ClosedFloatingPointRange<Float>
    ) {
        /**
         * Derived from key through UiSettingsStore.sliderKey with a 3d.lamp. prefix, so renaming a
         * key loses values already stored under the old one.
         */
        val storageKey: String
            get() = UiSettingsStore.sliderKey("3d.lamp.$key")

        /**
         * Non-finite input falls back to default before clamping: NaN for size gives 1.00, and 2.5
         * gives 2.00.
         */
        fun clamp(value: Float): Float =
            (if (value.isFinite()) value else default).coerceIn(range)
    }

    /**
     * List order is the index order of the array that load returns, so reordering entries changes
     * which value each position holds.
     */
    val specs: List<Spec> = listOf(
        Spec("size", R.string.scene_lamp_size, 1.00f, 0.50f..2.00f),
        Spec("brightness", R.string.scene_lamp_brightness, 0.80f, 0.00f..1.00f),
        Spec("edge_softness", R.string.scene_lamp_edge, 0.73f, 0.00f..1.00f),
        Spec("halo_radius", R.string.scene_lamp_halo_range, 1.80f, 0.00f..3.00f),
        Spec("halo_intensity", R.string.scene_lamp_halo_intensity, 0.83f, 0.00f..1.00f),
        Spec("off_brightness", R.string.scene_lamp_off_brightness, 0.76f, 0.00f..1.00f)
    )

    /**
     * Reads each spec with its default as fallback and clamps it, so a stored value outside the
     * range comes back at the nearest bound.
     */
    fun load(store: UiSettingsStore): FloatArray =
        specs.map { spec -> spec.clamp(store.getFloat(spec.storageKey, spec.default)) }.toFloatArray()
}

@Composable
fun SceneSettingsPanel(
    modifier: Modifier,
    previewEnabled: Boolean,
    onPreviewChanged: (Boolean) -> Unit,
    onOutputConfigurationChanged: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val store = LocalUiSettingsStore.current
    // remember has no key, so values are read from the store once per panel composition; state
    // lists let later edits trigger recomposition.
    val values = remember { mutableStateListOf(*SceneLightSettings.load(store).toTypedArray()) }
    val avatarValues = remember { mutableStateListOf(*AvatarMaterialSettings.load(store).toTypedArray()) }
    // The three render toggles default to true when nothing is stored.
    val vrHead = remember { mutableStateOf(store.getBoolean("render.vr.head", true)) }
    val vrControllers = remember { mutableStateOf(store.getBoolean("render.vr.controllers", true)) }
    val followCamera = remember { mutableStateOf(store.getBoolean("render.camera.follow_hips", true)) }

    Surface(
        modifier = modifier,
        shape = BlueUi.colors.shape,
        color = BlueUi.colors.card,
        contentColor = BlueUi.colors.text,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, BlueUi.colors.border),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1 lets the title take the free width, pushing the close button to the end
                // of the row.
                Text(
                    text = stringResource(R.string.scene_settings),
                    modifier = Modifier.weight(1f),
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.fieldLabel,
                    fontWeight = FontWeight.Bold,
                )
                val closeLabel = stringResource(R.string.hmd_close)
                // The button shows only a symbol, so its label goes into contentDescription for
                // accessibility.
                TextButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(BlueUiDimensions.iconButton)
                        .semantics { contentDescription = closeLabel },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    IconButtonSurface(symbol = "≡", selected = false, onClick = {}, size = BlueUiDimensions.iconButton)
                }
            }
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(BlueUi.colors.border))

            // Sets LocalBluePanelFormText to true for everything composed inside.
            CompositionLocalProvider(
                LocalBluePanelFormText provides true,
            ) {
                // Receives the Column's scope and the state holders created above, along with the
                // store and the context.
                SceneSettingsColumnContent(
                    scope = this,
                    values = values,
                    avatarValues = avatarValues,
                    previewEnabled = previewEnabled,
                    onPreviewChanged = onPreviewChanged,
                    vrHead = vrHead,
                    vrControllers = vrControllers,
                    followCamera = followCamera,
                    onOutputConfigurationChanged = onOutputConfigurationChanged,
                    context = context,
                    store = store,
                )
            }
        }
    }
}
