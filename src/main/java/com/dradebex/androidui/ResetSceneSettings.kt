/*
 * Resets the scene to its defaults: it turns preview on and enables camera following, PC mirroring
 * and both VR indicators, then resets every light and avatar material value, storing each group
 * before its apply call.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 恢复默认场景设置，并开启场景预览 */
internal fun resetSceneSettings(
    previewEnabled: Boolean,
    onPreviewChanged: (Boolean) -> Unit,
    store: UiSettingsStore,
    context: Context,
    onOutputConfigurationChanged: () -> Unit,
    followCamera: MutableState<Boolean>,
    vrHead: MutableState<Boolean>,
    vrControllers: MutableState<Boolean>,
    values: SnapshotStateList<Float>,
    avatarValues: SnapshotStateList<Float>,
) {
    // The callback runs only when preview is off, so a preview that is already on is not toggled
    // again.
    if (!previewEnabled) {
        onPreviewChanged(true)
    }
    followCamera.value = true
    store.putBoolean("render.camera.follow_hips", followCamera.value)
    MainActivity.apply3DCameraFollow(context)
    // Mirroring is only written to the store, and onOutputConfigurationChanged is how the caller
    // learns of it.
    store.putBoolean("output.pc.mirror", true)
    onOutputConfigurationChanged()
    vrHead.value = true
    vrControllers.value = true
    store.putBoolean("render.vr.head", vrHead.value)
    store.putBoolean("render.vr.controllers", vrControllers.value)
    MainActivity.apply3DVrIndicators(context)
    // values needs at least one entry for each light spec, or the indexed write throws;
    // avatarValues has the same rule for the material specs.
    SceneLightSettings.specs.forEachIndexed { index, spec ->
        values[index] = spec.default
        store.putFloat(spec.storageKey, spec.default)
    }
    MainActivity.apply3DLightSettings(context)
    AvatarMaterialSettings.specs.forEachIndexed { index, spec ->
        avatarValues[index] = spec.default
        store.putFloat(spec.storageKey, spec.default)
    }
    MainActivity.apply3DAvatarMaterialSettings(context)
}
