package com.dradebex.androidui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The avatar slider callback: each (index, value) goes through avatarValueChanged.
 */
internal class AvatarMaterialChange(
    private val avatarValues: SnapshotStateList<Float>,
    private val store: UiSettingsStore,
    private val context: Context,
) : (Int, Float) -> Unit {
    override fun invoke(index: Int, value: Float) {
        avatarValueChanged(avatarValues, store, context, index, value)
    }
}
