/*
 * Lays out the key log page. A header column holds the title, subtitle and capacity line, with a
 * clear button to its right, and the live log list fills the remaining height. logLevelColor maps
 * each KeyLogLevel to a theme colour for log rows.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * The key log: a header with clear, then the live list of PreviewLogPanel.
 */
@Composable
internal fun LogPanel(modifier: Modifier) {
    val colors = BlueUi.colors
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(blueLocalizedText("实时关键日志"), color = colors.text, fontSize = BlueUiDimensions.pageTitle, fontWeight = FontWeight.Bold)
                Text(blueLocalizedText("显示 USB、校准、固件、离线播放和输出状态"), color = colors.muted, fontSize = BlueUiDimensions.body)
                // The capacity number is put into the string before it is passed to
                // blueLocalizedText, so the localizer receives text that already holds the number.
                Text(
                    blueLocalizedText("最新日志自动跟随 · 最多保留 ${KeyLogBuffer.DEFAULT_CAPACITY} 条（本次运行）"),
                    color = colors.muted,
                    fontSize = BlueUiDimensions.caption,
                )
            }
            // Clearing acts on AppKeyLog directly; the list below is expected to reflect the
            // emptied log.
            TextButton(onClick = { AppKeyLog.clear() }) { Text(blueLocalizedText("清空")) }
        }
        // weight(1f) gives the list all the height left after the header row.
        PreviewLogPanel(Modifier.weight(1f).fillMaxWidth())
    }
}

/**
 * Tone of a log row: plain text for info, then the palette's online, warning and error colours.
 */
@Composable
internal fun logLevelColor(level: KeyLogLevel): Color {
    val colors = BlueUi.colors
    // As a when expression over the enum it must stay exhaustive, so adding a KeyLogLevel fails to
    // compile until it is given a colour here.
    return when (level) {
        KeyLogLevel.INFO -> colors.text
        KeyLogLevel.SUCCESS -> colors.online
        KeyLogLevel.WARNING -> colors.warning
        KeyLogLevel.ERROR -> colors.error
    }
}
