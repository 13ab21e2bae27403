/*
 * Lays out the recording panel from values and callbacks owned by the caller. It keeps no
 * recording or playback state itself; its only remembered value is the list of bundled sample
 * assets, read once per context. The recording switch reports through onRecordingToggle and shows
 * back the frame count and path it is given. Offline data loads from a bundled asset path through
 * onLoadBundledRequested or from a local file through onLoadRequested. Play/pause, looping and
 * clear only report to the caller, which must pass new values back in before the switch or button
 * labels change.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueActionButton
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/** Bundled offline samples are the .rebo_anim assets in this folder. */
private const val BUNDLED_OFFLINE_FOLDER = "offline"

/**
 * 录制面板：motion recording, and offline playback of a bundled sample or a local .rebo_anim file.
 */
@Composable
internal fun RecordingPanel(
    onLoadRequested: () -> Unit,
    onLoadBundledRequested: (String) -> Long,
    offlinePlaying: Boolean,
    offlineLooping: Boolean,
    offlineFrameCount: Long,
    offlineCurrentFrame: Long,
    onOfflinePlayingChanged: (Boolean) -> Unit,
    onOfflineLoopingChanged: (Boolean) -> Unit,
    recording: Boolean,
    recordingFrameCount: Long,
    recordingPath: String,
    offlineMessage: String,
    onRecordingToggle: (Boolean) -> Unit,
    onClearOffline: () -> Unit,
) {
    val context = LocalContext.current
    // A null asset listing is treated as empty. Only names ending in .rebo_anim are kept, and they
    // are sorted so the rows keep a stable order across launches.
    val samples = remember(context) {
        context.assets.list(BUNDLED_OFFLINE_FOLDER).orEmpty().filter { it.endsWith(".rebo_anim") }.sorted()
    }
    ContentCard(panelTitle(Panel.RECORDING), "录制当前动捕姿态，或从内置样例 / 本地 .rebo_anim 文件进行离线播放。") {
        BlueGroup(blueLocalizedText("动作录制")) {
            FormSwitchRow("动作录制", recording, onRecordingToggle)
            ValueRow("当前录制帧数", recordingFrameCount.toString())
            // An empty path shows a placeholder text instead of a blank value.
            ValueRow("保存位置", recordingPath.ifEmpty { "应用专属 recordings 目录" })
        }
        BlueGroup(blueLocalizedText("离线播放")) {
            // The section label appears only when at least one sample was found.
            if (samples.isNotEmpty()) BlueFieldLabel("内置离线样例", Modifier.padding(vertical = 4.dp))
            // Each row sends the asset path under the folder, e.g. "offline/walk.rebo_anim" for
            // walk.rebo_anim. The Long that onLoadBundledRequested returns is not used here.
            samples.forEach { name ->
                ActionRow(name, "加载") { onLoadBundledRequested("$BUNDLED_OFFLINE_FOLDER/$name") }
            }
            // A null value makes the row show "›" instead of a value.
            ActionRow("选择本地 .rebo_anim", null) { onLoadRequested() }
            if (offlineMessage.isNotEmpty()) PanelHint(offlineMessage)
            // Shown as "total / current", e.g. "120 / 37".
            ValueRow("总帧数 / 当前帧", "$offlineFrameCount / $offlineCurrentFrame")
            FormSwitchRow("循环播放", offlineLooping, onOfflineLoopingChanged)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap)) {
                // The label and the value sent both come from offlinePlaying. A tap sends its
                // negation, so until the caller passes back the new state, every tap sends the
                // same value.
                BlueActionButton(
                    blueLocalizedText(if (offlinePlaying) "暂停播放" else "开始播放"),
                    Modifier.weight(1f),
                    primary = true,
                ) { onOfflinePlayingChanged(!offlinePlaying) }
                BlueActionButton(blueLocalizedText("清除离线"), Modifier.weight(1f), onClick = onClearOffline)
            }
            PanelHint("播放数据通过同一个 WebSocket 姿态通道送入 3D；渲染窗口关闭时仍可继续输出。")
        }
    }
}
