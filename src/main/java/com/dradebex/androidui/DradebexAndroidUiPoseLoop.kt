/*
 * Runs until its coroutine is cancelled, clearing the cube pose once and then pushing the selected
 * node's quaternion and its validity into shared state on each pass.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.ui.blue.selectedNodeQuaternion

import kotlinx.coroutines.delay

// Polls the selected node's pose about 30 times a second while the preview is enabled.
internal suspend fun DradebexAndroidUiPoseLoop(
    selectedCubePoseValid: MutableState<Boolean>,
    previewEnabled: MutableState<Boolean>,
    selectedNode: MutableState<Int?>
) {
    // Starts from an invalid, empty pose, so nothing from before the loop stays on screen.
    selectedCubePoseValid.value = false
    MainActivity.setCubeQuaternion(null)
    while (true) {
        // While the preview is off, the last pose and flag stay as they were.
        if (previewEnabled.value) {
            val trackers = MainActivity.allNodeSnapshots()
            val quaternion = selectedNodeQuaternion(selectedNode.value, trackers)
            selectedCubePoseValid.value = quaternion != null
            MainActivity.setCubeQuaternion(quaternion)
        }
        delay(33L)
    }
}
