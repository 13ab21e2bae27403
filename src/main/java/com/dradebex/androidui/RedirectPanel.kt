/*
 * Shows the retargeting settings one group at a time, chosen by three buttons whose index lives in
 * group. Each row writes its value to the store and calls onSettingsChanged, built by
 * ApplySettingsAction from the store and onEditTarget. resetGeneration and group together key the
 * row block. Raising the generation or switching group disposes the rows and composes fresh ones
 * that read the store again. One selectedSlider, provided through LocalRedirectSliderSelection,
 * holds the single selected slider key across all groups.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dradebex.androidui.ui.blue.BlueActionButton
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * 重定向面板：大腿、小腿补偿与肩部 & IK，one group at a time. Every change is stored and then the
 * whole set is pushed to the core; onEditTarget receives the messages.
 */
@Composable
internal fun RedirectPanel(onEditTarget: (String) -> Unit) {
    val store = LocalUiSettingsStore.current
    // Bumped by the resets so every row re-reads its stored value.
    val resetGeneration = remember { mutableStateOf(0) }
    // Holds the selected slider's store key, or null for none. A slider counts as selected when
    // this equals its own key, so at most one is selected at a time.
    val selectedSlider = remember { mutableStateOf<String?>(null) }
    // 0 is thigh and 1 is lower leg. Any other value falls to the shoulder & IK group. The indexes
    // match the order of the three button titles below.
    val group = remember { mutableStateOf(0) }
    // Not remembered, so a new action is built on every recomposition from the current store and
    // onEditTarget.
    val onSettingsChanged = ApplySettingsAction(store, onEditTarget)
    // A new RedirectSliderSelection is provided on each recomposition, carrying the current key
    // and a setter that writes selectedSlider.
    CompositionLocalProvider(
        LocalRedirectSliderSelection provides RedirectSliderSelection(selectedSlider.value) { selectedSlider.value = it },
    ) {
        ContentCard(panelTitle(Panel.REDIRECT), "大腿、小腿、肩部联动和 IK 参数沿用桌面驱动范围，并实时写入共享 C++ 姿态核心。") {
            // The reset-all action is passed straight as the click handler, so it is built on
            // every composition and receives the row label when tapped.
            ActionRow("恢复全部默认值", null, ResetAllRedirectAction(onEditTarget, store, resetGeneration))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap)) {
                // forEachIndexed makes a button's index its group number, and primary highlights
                // the button that matches group.
                listOf("大腿", "小腿", "肩部 & IK").forEachIndexed { index, title ->
                    BlueActionButton(blueLocalizedText(title), Modifier.weight(1f), primary = group.value == index) {
                        group.value = index
                    }
                }
            }
            // Keying on both values means a reset or a group switch throws away the rows'
            // remembered values, and the new rows start from the store.
            key(resetGeneration.value, group.value) {
                when (group.value) {
                    0 -> BlueGroup(blueLocalizedText("大腿补偿")) {
                        RedirectRows(RedirectSettings.thigh, onSettingsChanged)
                        // The reset is built and run only on tap, and it is given resetGeneration,
                        // the counter that keys this block.
                        ActionRow("重置大腿补偿", null) { ResetThighCompensationAction(store, onEditTarget, resetGeneration)() }
                    }
                    1 -> BlueGroup(blueLocalizedText("小腿补偿")) {
                        RedirectRows(RedirectSettings.lowerLeg, onSettingsChanged)
                        ActionRow("重置小腿补偿", null) { ResetLowerLegCompensationAction(store, onEditTarget, resetGeneration)() }
                    }
                    else -> BlueGroup(blueLocalizedText("肩部 & IK")) {
                        RedirectRows(RedirectSettings.shoulderIk, onSettingsChanged)
                        ActionRow("重置肩部与 IK", null, ResetShoulderAndIkAction(onEditTarget, store, resetGeneration))
                    }
                }
            }
        }
    }
}

/**
 * Switches and sliders of one group; the first two switches use the compensation listeners.
 */
@Composable
private fun RedirectRows(settings: List<RedirectSetting>, onSettingsChanged: () -> Boolean) {
    // Counts switches only; sliders do not advance it. In a compensation list the first two
    // switches are the apply and auto-calculate entries.
    var switchIndex = 0
    settings.forEach { setting ->
        val range = setting.range
        if (range == null) {
            // Post-increment: the when sees the old count, so the first switch matches 0 and the
            // second matches 1. Every later switch only calls onSettingsChanged and ignores its
            // Boolean.
            val listener: (Boolean) -> Unit = when (switchIndex++) {
                0 -> CompensationGroupFirstListener(onSettingsChanged)
                1 -> CompensationGroupSecondListener(onSettingsChanged)
                else -> { _ -> onSettingsChanged() }
            }
            // toBoolean is true only for "true", ignoring case, so any other default text starts
            // the switch off.
            StoredSwitchRow(setting.label, setting.key, setting.defaultText.toBoolean(), listener)
        } else {
            // The slider's Float is ignored, because the row has already written it to the store
            // before calling onChange.
            RedirectSliderRow(setting.label, setting.defaultText, setting.key, { onSettingsChanged() }, range, setting.step)
        }
    }
}
