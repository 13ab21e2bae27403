/*
 * Shows and edits a boolean mirror setting stored under "output.pc.mirror" in the private
 * "dradebex_android_ui" preferences, which defaults to true. rememberMirrorEnabled reads that key
 * into Compose state and follows later changes through a preference listener. MirrorOutputSwitch
 * displays that value, but writes new values through the settings store and then calls onChanged.
 */
package com.dradebex.androidui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueFormDivider
import com.dradebex.androidui.ui.blue.BlueStateSwitch
import com.dradebex.androidui.ui.blue.BlueUiDimensions

@Composable
fun rememberMirrorEnabled(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the preferences lookup runs again only when the context changes.
    val prefs = remember(context) {
        context.getSharedPreferences("dradebex_android_ui", Context.MODE_PRIVATE)
    }
    // Seeded once per prefs instance; an absent key reads as true.
    val enabled = remember(prefs) {
        mutableStateOf(prefs.getBoolean("output.pc.mirror", true))
    }
    // Keep the state in sync with changes written elsewhere to the preferences
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "output.pc.mirror") {
                // Re-reading with the same default means a removed key shows as enabled.
                enabled.value = prefs.getBoolean(key, true)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Runs on leaving composition or on a new prefs instance, so an old state stops receiving
        // updates.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return enabled.value
}

@Composable
fun MirrorOutputSwitch(onChanged: () -> Unit) {
    // The switch shows this preference value, so a tap changes it only after the write reaches
    // this preference file.
    val checked = rememberMirrorEnabled()
    val store = LocalUiSettingsStore.current
    val label = blueLocalizedText("左右镜像（仅 3D/WebSocket）")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlueFieldLabel(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
        )
        BlueStateSwitch(
            checked = checked,
            onCheckedChange = {
                store.putBoolean("output.pc.mirror", it)
                onChanged()
            },
            label = label,
        )
    }
    // Drawn after the Row, as a separator below it.
    BlueFormDivider()
}
