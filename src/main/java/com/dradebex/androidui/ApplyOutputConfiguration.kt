package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

/**
 * Holds the store and states that applyOutputConfiguration needs, so the UI can call it as a plain
 * () -> Unit.
 */
private class ApplyOutputConfiguration(
    private val settingsStore: UiSettingsStore,
    private val oscEnabledState: MutableState<Boolean>,
    private val lastOutputLogSignatureState: MutableState<String>,
    private val operationNotices: OperationNoticeQueue
) : () -> Unit {
    override fun invoke() {
        applyOutputConfiguration(
            settingsStore,
            oscEnabledState,
            lastOutputLogSignatureState,
            operationNotices
        )
    }
}

/**
 * Pushes the stored WebSocket and VRChat OSC settings, with OSC as oscEnabled holds it, to the
 * core, then the pose, position and VMC options. The submitted configuration
 * is logged only when it differs from the last one logged.
 */
internal fun applyOutputConfiguration(
    settingsStore: UiSettingsStore,
    oscEnabled: MutableState<Boolean>,
    lastOutputLogSignature: MutableState<String>,
    operationNotices: OperationNoticeQueue,
) {
    val websocketEnabled = settingsStore.getBoolean("output.websocket.enabled", true)
    val websocketPort = settingsStore.getInt("output.websocket.port", UiSettingsStore.DEFAULT_WS_PORT)
    val oscHost = settingsStore.getString("output.vrchat_osc.host", "127.0.0.1")
    val oscPort = settingsStore.getInt("output.vrchat_osc.port", UiSettingsStore.DEFAULT_OSC_PORT)
    val kneePosition = settingsStore.getBoolean("output.vrchat_osc.knee_position", true)
    val trackerMask = settingsStore.oscTrackerMask()
    MainActivity.applyCoreOutputConfiguration(
        websocketEnabled = websocketEnabled,
        websocketPort = websocketPort,
        oscEnabled = oscEnabled.value,
        oscHost = oscHost,
        oscPort = oscPort,
        oscKneePosition = kneePosition,
        oscTrackerMask = trackerMask,
    )
    // The first three parts are legacy texts themselves ("开启 · 7690", "关闭"), so the log line is
    // localized part by part.
    val signature = "输出配置已提交：WebSocket ${if (websocketEnabled) "开启 · $websocketPort" else "关闭"}；" +
        "VRChat OSC ${if (oscEnabled.value) "开启 · $oscHost:$oscPort" else "关闭"}；" +
        "膝盖位置 ${if (kneePosition) "开启" else "关闭"}；八点选择 0x${"%02X".format(trackerMask)}"
    if (signature != lastOutputLogSignature.value) {
        lastOutputLogSignature.value = signature
        AppKeyLog.info(signature)
    }
    // Array order as the core reads it: mirror, fixPosition, fixHeight, freezePose, vmc, then
    // offsets x, y, z and the VMC scale.
    val applied = MainActivity.applyOutputOptions(
        options = booleanArrayOf(
            settingsStore.getBoolean("output.pc.mirror", true),
            settingsStore.getBoolean("output.pc.fix_position", false),
            settingsStore.getBoolean("output.pc.fix_height", false),
            settingsStore.getBoolean("output.pc.freeze_pose", false),
            settingsStore.getBoolean("output.vmc.enabled", true),
        ),
        values = floatArrayOf(
            settingsStore.getFloat("output.pc.offset_x", 0f),
            settingsStore.getFloat("output.pc.offset_y", 0f),
            settingsStore.getFloat("output.pc.offset_z", 0f),
            settingsStore.getFloat("output.vmc.scale", UiSettingsStore.DEFAULT_VMC_SCALE),
        ),
        autoResetMinutes = settingsStore.getInt("output.pc.auto_reset_minutes", UiSettingsStore.DEFAULT_OUTPUT_AUTO_RESET_MINUTES),
        vmcPort = settingsStore.getInt("output.vmc.port", UiSettingsStore.DEFAULT_VMC_PORT),
        vmcHost = settingsStore.getString("output.vmc.host", "127.0.0.1"),
    )
    if (!applied) showMessage(operationNotices, "动作输出参数未应用，请检查 IP 地址和参数范围", KeyLogLevel.ERROR)
}
