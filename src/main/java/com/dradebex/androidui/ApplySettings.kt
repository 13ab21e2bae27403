package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

/**
 * Pushes the stored retargeting values to the core after a REDIRECT panel change; a refusal is
 * reported through onAction.
 */
internal fun applySettings(settingsStore: UiSettingsStore, onAction: (String) -> Unit): Boolean =
    applyRedirectSettingsFromUi(settingsStore).also { applied ->
        if (!applied) onAction("重定向参数更新失败，请查看核心日志")
    }

/**
 * thigh true resets the thigh compensation, false the lower-leg one.
 */
internal fun resetCompensation(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
    resetGeneration: MutableState<Int>,
    thigh: Boolean,
) {
    if (thigh) {
        resetRedirectSettings(RedirectSettings.thigh, settingsStore, onAction, resetGeneration, "大腿补偿已恢复默认值并已应用")
    } else {
        resetRedirectSettings(RedirectSettings.lowerLeg, settingsStore, onAction, resetGeneration, "小腿补偿已恢复默认值并已应用")
    }
}

internal fun resetShoulderAndIk(onAction: (String) -> Unit, settingsStore: UiSettingsStore, resetGeneration: MutableState<Int>) =
    resetRedirectSettings(RedirectSettings.shoulderIk, settingsStore, onAction, resetGeneration, "肩部与 IK 已恢复默认值并已应用")

internal fun resetAllRedirectSettings(onAction: (String) -> Unit, settingsStore: UiSettingsStore, resetGeneration: MutableState<Int>) =
    resetRedirectSettings(RedirectSettings.all, settingsStore, onAction, resetGeneration, "全部重定向参数已恢复默认值并已应用")

// Stores the defaults, lets the rows re-read them, then applies; the message follows a success.
private fun resetRedirectSettings(
    settings: List<RedirectSetting>,
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
    resetGeneration: MutableState<Int>,
    message: String,
) {
    settings.forEach { it.reset(settingsStore) }
    resetGeneration.value = resetGeneration.value + 1
    if (applySettings(settingsStore, onAction)) onAction(message)
}

/**
 * Sends the stored sensor options (anti-magnetic mode, magnetic reject level, RF power) to the
 * trackers. They restart to take them, so the anti-magnetic restart notice waits for that.
 */
internal fun applySensorSettings(settingsStore: UiSettingsStore, renderSurface: SurfaceView) {
    val revision = AppNotices.beginAntiMagChange()
    AppNotices.beginAntiMagRestartWait(revision)
    val sent = MainActivity.applySensorSettings(
        renderSurface.context,
        settingsStore.getBoolean("sensor.anti_magnetic.enabled", true),
        settingsStore.getFloat("sensor.magnetic_reject", UiSettingsStore.DEFAULT_MAGNETIC_REJECT).roundToInt(),
        settingsStore.getFloat("sensor.rf_power", UiSettingsStore.DEFAULT_RF_POWER).roundToInt(),
    )
    if (sent) AppNotices.antiMagRestartSent(revision) else AppNotices.finishAntiMagRestartWait(revision)
}
