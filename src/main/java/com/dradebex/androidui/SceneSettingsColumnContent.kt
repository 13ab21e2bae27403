/*
 * Builds the scrollable scene settings column in Compose: preview, camera, VR indicators (headsets
 * only), avatar material, lamp and a reset button. The caller owns every state object, whether
 * MutableState, SnapshotStateList or the preview flag with its callback, so this code only reads
 * them and writes changes back. Each switch or slider change follows the same order: write the
 * local state so the UI redraws, persist it through UiSettingsStore, then call the matching
 * MainActivity apply function with the context.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueFormDivider
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueStateSwitch
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

// Scrollable settings column that fills the remaining height of the panel.
@Composable
internal fun SceneSettingsColumnContent(
    scope: ColumnScope,
    avatarValues: SnapshotStateList<Float>,
    previewEnabled: Boolean,
    onPreviewChanged: (Boolean) -> Unit,
    onOutputConfigurationChanged: () -> Unit,
    followCamera: MutableState<Boolean>,
    store: UiSettingsStore,
    context: Context,
    vrHead: MutableState<Boolean>,
    vrControllers: MutableState<Boolean>,
    values: SnapshotStateList<Float>,
) {
    // Modifier.weight is an extension available only inside ColumnScope, so the caller's scope is
    // entered here; without it weight(1f) below would not compile.
    with(scope) {
        // weight(1f) gives the column a bounded height, which verticalScroll needs; the content
        // then scrolls within the panel's leftover space.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Resolved once so the group title and the switch's label use the same text.
            val previewTitle = stringResource(R.string.scene_preview)
            // BlueGroup is called here with the title, a lambda rendering the preview switch, and
            // a trailing lambda for the group body.
            BlueGroup(
                previewTitle,
                {
                    PreviewGroupContent(
                        previewEnabled = previewEnabled,
                        onPreviewChanged = onPreviewChanged,
                        title = previewTitle,
                    )
                },
            ) {
                // The body holds only the hint text; the switch itself lives in the second lambda
                // above.
                Text(stringResource(R.string.scene_preview_hint))
            }
            // The camera group's body is entirely CameraGroupContent, which needs the store and
            // context to persist and apply the follow setting.
            BlueGroup(title = stringResource(R.string.blue_scene_camera)) {
                CameraGroupContent(
                    onOutputConfigurationChanged = onOutputConfigurationChanged,
                    followCamera = followCamera,
                    store = store,
                    context = context,
                )
            }
            // The VR group is composed only when isHeadset() returns true; vrHead and
            // vrControllers are still handed to the reset action on every device.
            if (AndroidDeviceProfile.isHeadset()) {
                BlueGroup(title = stringResource(R.string.blue_scene_vr_indicators)) {
                    SceneVrSettingsContent(
                        vrHead = vrHead,
                        store = store,
                        context = context,
                        vrControllers = vrControllers,
                    )
                }
            }
            // Called with two arguments, so this avatar group relies on the defaults for its title
            // and row specs, which the lamp call below supplies explicitly.
            AvatarMaterialSettingsGroup(
                avatarValues,
                AvatarMaterialChange(
                    avatarValues = avatarValues,
                    store = store,
                    context = context,
                ),
            )
            // The lamp values use the same rows; each change is stored and applied to the 3D lamp.
            AvatarMaterialSettingsGroup(
                values,
                { index, value ->
                    values[index] = value
                    // The same index addresses values and SceneLightSettings.specs, so both must
                    // line up: index 2 writes values[2] and stores under specs[2].storageKey. The
                    // assignment above throws if values is shorter than the index.
                    store.putFloat(SceneLightSettings.specs[index].storageKey, value)
                    // Runs after the store write so that the 3D lamp is applied once the new value
                    // has been persisted.
                    MainActivity.apply3DLightSettings(context)
                },
                R.string.scene_lamp,
                SceneLightSettings.specs.map { spec -> Triple(spec.storageKey, spec.label, spec.range) },
            )
            // The reset action receives every state this column edits.
            OutlinedButton(
                onClick = ResetSceneSettingsAction(
                    previewEnabled = previewEnabled,
                    onPreviewChanged = onPreviewChanged,
                    store = store,
                    context = context,
                    onOutputConfigurationChanged = onOutputConfigurationChanged,
                    followCamera = followCamera,
                    vrHead = vrHead,
                    vrControllers = vrControllers,
                    values = values,
                    avatarValues = avatarValues
                ),
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).height(BlueUiDimensions.formActionHeight),
                shape = BlueUi.colors.actionShape,
                colors = ButtonDefaults.outlinedButtonColors(containerColor = BlueUi.colors.slot, contentColor = BlueUi.colors.text),
                border = BorderStroke(0.8.dp, BlueUi.colors.slotBorder),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) {
                // The button's only content is the reset label; the click handler is built from
                // every edited state above.
                Text(stringResource(R.string.blue_scene_reset))
            }
        }
    }
}

// The preview group's title action: the 3D preview switch, labelled with the group title.
@Composable
internal fun PreviewGroupContent(previewEnabled: Boolean, onPreviewChanged: (Boolean) -> Unit, title: String) {
    // The switch holds no state of its own: it moves only if the caller updates previewEnabled
    // from onPreviewChanged.
    BlueStateSwitch(checked = previewEnabled, onCheckedChange = onPreviewChanged, label = title)
}

// Camera follow switch, stored and applied to the 3D camera, then the left/right mirror switch.
@Composable
internal fun CameraGroupContent(
    onOutputConfigurationChanged: () -> Unit,
    followCamera: MutableState<Boolean>,
    store: UiSettingsStore,
    context: Context,
) {
    // The same string serves as both the visible row label and the switch label.
    val label = stringResource(R.string.blue_scene_camera_follow)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the free width, pushing the switch to the row's end edge.
        BlueFieldLabel(text = label, modifier = Modifier.weight(1f).padding(end = 8.dp))
        // Order matters: setting followCamera first redraws the switch, the value is then stored
        // under render.camera.follow_hips, and only then is the 3D camera follow applied.
        BlueStateSwitch(
            checked = followCamera.value,
            onCheckedChange = { checked ->
                followCamera.value = checked
                store.putBoolean("render.camera.follow_hips", checked)
                MainActivity.apply3DCameraFollow(context)
            },
            label = label,
        )
    }
    BlueFormDivider()
    // After a divider, the mirror switch gets only the output callback, not the store or context.
    MirrorOutputSwitch(onOutputConfigurationChanged)
}
