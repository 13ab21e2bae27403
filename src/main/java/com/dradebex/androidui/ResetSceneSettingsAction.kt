/*
 * Wraps the scene column's states and callbacks in a function object so the reset button can hold
 * a single value. Invoking it forwards all ten to resetSceneSettings in constructor order and does
 * nothing else. previewEnabled is a plain Boolean captured at construction, so an instance passes
 * the value current when it was built. The MutableState and SnapshotStateList arguments are live
 * holders.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The scene reset button: hands every state of the scene column to resetSceneSettings.
 */
internal class ResetSceneSettingsAction(
    private val previewEnabled: Boolean,
    private val onPreviewChanged: (Boolean) -> Unit,
    private val store: UiSettingsStore,
    private val context: Context,
    private val onOutputConfigurationChanged: () -> Unit,
    private val followCamera: MutableState<Boolean>,
    private val vrHead: MutableState<Boolean>,
    private val vrControllers: MutableState<Boolean>,
    private val values: SnapshotStateList<Float>,
    private val avatarValues: SnapshotStateList<Float>,
) : () -> Unit {
    /**
     * The arguments are positional, so their order must match resetSceneSettings's parameter list.
     */
    override fun invoke() {
        resetSceneSettings(
            previewEnabled, onPreviewChanged, store, context, onOutputConfigurationChanged,
            followCamera, vrHead, vrControllers, values, avatarValues,
        )
    }
}
