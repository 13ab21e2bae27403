/*
 * Records one avatar material slider change in state and storage, then reapplies the materials.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 人模材质调参：保存并应用 */
internal fun avatarValueChanged(
    avatarValues: SnapshotStateList<Float>,
    store: UiSettingsStore,
    context: Context,
    index: Int,
    value: Float,
) {
    // An equal value skips storing and reapplying; index must be valid for both avatarValues and
    // specs.
    if (value != avatarValues[index]) {
        avatarValues[index] = value
        store.putFloat(AvatarMaterialSettings.specs[index].storageKey, value)
        MainActivity.apply3DAvatarMaterialSettings(context)
    }
}
