/*
 * Shows two VR indicator switches, one for the head and one for the controllers, split by a
 * divider, with a muted hint below. Each toggle updates its MutableState, stores the flag under
 * the same key that resetSceneSettings writes, and then calls apply3DVrIndicators. Reading the
 * states' values here makes the rows recompose when either state is changed elsewhere, for example
 * by a reset.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueFormDivider
import com.dradebex.androidui.ui.blue.BlueStateSwitch
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

@Composable
internal fun SceneVrSettingsContent(
    vrHead: MutableState<Boolean>,
    store: UiSettingsStore,
    context: Context,
    vrControllers: MutableState<Boolean>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label text is fetched once and passed to both the visible label and the switch's
        // label parameter.
        val vrHeadLabel = stringResource(R.string.blue_scene_vr_head)
        // weight(1f) gives the label all the width the switch leaves free, with 8dp before the
        // switch.
        BlueFieldLabel(
            text = vrHeadLabel,
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
        )
        // A toggle sets the state first, then persists it under "render.vr.head", then calls
        // apply3DVrIndicators.
        BlueStateSwitch(
            checked = vrHead.value,
            onCheckedChange = { checked ->
                vrHead.value = checked
                store.putBoolean("render.vr.head", checked)
                MainActivity.apply3DVrIndicators(context)
            },
            label = vrHeadLabel,
        )
    }
    BlueFormDivider()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val vrControllersLabel = stringResource(R.string.blue_scene_vr_controllers)
        BlueFieldLabel(
            text = vrControllersLabel,
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
        )
        // Same order as the head switch: state, store under "render.vr.controllers", then apply.
        BlueStateSwitch(
            checked = vrControllers.value,
            onCheckedChange = { checked ->
                vrControllers.value = checked
                store.putBoolean("render.vr.controllers", checked)
                MainActivity.apply3DVrIndicators(context)
            },
            label = vrControllersLabel,
        )
    }
    // The hint follows the second row directly, with no divider, in the muted body style.
    Text(
        text = stringResource(R.string.blue_scene_vr_hint),
        fontSize = BlueUiDimensions.body,
        color = BlueUi.colors.muted,
        lineHeight = BlueUiDimensions.bodyLine,
    )
}
