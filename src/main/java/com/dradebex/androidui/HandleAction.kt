/*
 * Routes UI action strings to the core, the settings store and shared Compose states. HandleAction
 * binds the surface, coroutine scope, states and store, so a panel can invoke it with only the
 * action text; each call is forwarded to handleAction. Each branch submits a request through
 * MainActivity or TapActionDispatcher and reports the outcome through AppKeyLog and the notice
 * queue. It also updates the calibration, OSC or heading-sync states it owns. Unrecognized text is
 * shown as a notice, and the calibration dialog policy decides its level.
 */
package com.dradebex.androidui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A callable holder for handleAction; it passes its constructor arguments through in the same
 * order, with the action text last.
 */
internal class HandleAction(
    private val renderSurface: SurfaceView,
    private val uiScope: CoroutineScope,
    private val calibrationHeightUiState: MutableState<HmdCalibrationHeight>,
    private val calibrationDialogVisibleState: MutableState<Boolean>,
    private val calibrationKindState: MutableState<String>,
    private val calibrationStatusTrackingState: MutableState<Boolean>,
    private val calibrationDialogTextState: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
    private val oscEnabledState: MutableState<Boolean>,
    private val headingSyncPendingState: MutableState<Boolean>,
    private val settingsStore: UiSettingsStore
) : (String) -> Unit {
    override fun invoke(action: String) = handleAction(
        renderSurface,
        uiScope,
        calibrationHeightUiState,
        calibrationDialogVisibleState,
        calibrationKindState,
        calibrationStatusTrackingState,
        calibrationDialogTextState,
        operationNotices,
        oscEnabledState,
        headingSyncPendingState,
        settingsStore,
        action
    )
}

/**
 * The central action switch. Action words are Chinese labels (and the dashboard's calibration
 * words); any other text is a message from a panel and is shown as a notice.
 */
internal fun handleAction(
    renderSurface: SurfaceView,
    uiScope: CoroutineScope,
    calibrationHeightUi: MutableState<HmdCalibrationHeight>,
    calibrationDialogVisible: MutableState<Boolean>,
    calibrationKind: MutableState<String>,
    calibrationStatusTracking: MutableState<Boolean>,
    calibrationDialogText: MutableState<String>,
    operationNotices: OperationNoticeQueue,
    oscEnabled: MutableState<Boolean>,
    headingSyncPending: MutableState<Boolean>,
    settingsStore: UiSettingsStore,
    action: String,
) {
    // The surface's context serves every core request, the store intent and the activity finish
    // below.
    val context = renderSurface.context
    when (action) {
        "calibrate2", "calibrate4" -> {
            // The dialog opens at once and the poller follows the core's status from here on.
            calibrationKind.value = "action"
            // A fresh HmdCalibrationHeight drops any earlier estimated height, which
            // dismissCalibrationDialog would otherwise treat as a reason to keep the dialog open.
            calibrationHeightUi.value = HmdCalibrationHeight()
            calibrationDialogText.value = "校准请求已提交，正在检查 USB 连接…"
            calibrationDialogVisible.value = true
            calibrationStatusTracking.value = true
            // A result delivered while the request call is still running is held and reported
            // after it returns; a refused request closes the dialog again.
            val requesting = Ref.BooleanRef().apply { element = true }
            val immediateResult = Ref.ObjectRef<CalibrationRequestResult?>()
            // The second argument is true only for "calibrate4".
            MainActivity.requestActionPoseCalibration(
                context,
                action == "calibrate4",
                ActionPoseAlwaysValid,
                CalibrationResultHandler(requesting, immediateResult, operationNotices),
            )
            requesting.element = false
            // Only a FAILED or CANCELLED result closes the dialog and stops tracking. Any other
            // held result leaves both on. Every held result is still reported.
            immediateResult.element?.let { result ->
                if (result == CalibrationRequestResult.FAILED || result == CalibrationRequestResult.CANCELLED) {
                    calibrationDialogVisible.value = false
                    calibrationStatusTracking.value = false
                }
                CalibrationAction.reportResult(operationNotices, result)
            }
        }
        "航向回正" -> {
            // This makes the same submission as the heading-sync branch, but without pausing OSC,
            // and reports the outcome under the action label.
            val submitted = PcHeadingCalibrationAction(PcHeadingAlwaysValid, context).invoke()
            reportRequest(operationNotices, action, submitted)
        }
        "航向同步" -> {
            // Heading sync pauses and then restores OSC output, so with OSC off it only warns and
            // returns.
            if (!oscEnabled.value) {
                showMessage(operationNotices, "航向同步未执行：VRChat OSC 输出未开启", KeyLogLevel.WARNING)
                return
            }
            // The flag is set before the launch and cleared only at the end of the coroutine, so
            // it stays true across the 500 ms pause and the request.
            headingSyncPending.value = true
            AppKeyLog.info("航向同步开始：暂停 OSC 500 ms 后请求回正")
            showMessage(operationNotices, "正在暂停 OSC 输出并准备航向同步…")
            uiScope.launch {
                // OSC output pauses so the avatar does not jump while the heading is re-zeroed.
                TapActionDispatcher.configureOsc(context, false)
                delay(500L)
                val submitted = PcHeadingCalibrationAction(PcHeadingAlwaysValid, context).invoke()
                if (submitted) AppKeyLog.info("航向同步请求已提交，OSC 输出将恢复") else AppKeyLog.error("航向同步请求失败：未检测到 USB 接收器")
                // OSC is restored from the state value read after the request, not forced on, so a
                // change to oscEnabled during the pause is what gets applied.
                TapActionDispatcher.configureOsc(context, oscEnabled.value)
                headingSyncPending.value = false
                showMessage(
                    operationNotices,
                    if (submitted) "航向同步已提交；OSC 输出已恢复" else "航向同步失败：未检测到 USB 接收器",
                    if (submitted) KeyLogLevel.INFO else KeyLogLevel.ERROR,
                )
            }
        }
        "关机" -> {
            // Every tracker is told to power off; the app then ends, as the confirmation says.
            val submitted = MainActivity.requestShutdown(context, 0xFF)
            if (submitted) AppKeyLog.info("传感器关机指令已提交") else AppKeyLog.error("传感器关机失败：未检测到 USB 接收器")
            showMessage(
                operationNotices,
                if (submitted) "已提交关机指令，正在等待传感器确认" else "关机失败：未检测到 USB 接收器",
                if (submitted) KeyLogLevel.INFO else KeyLogLevel.ERROR,
            )
            // The activity finishes only after a submitted shutdown. If the surface's context is
            // not an Activity, nothing is finished.
            if (submitted) (context as? Activity)?.finish()
        }
        "检查软件更新" -> {
            // Updates are delivered by the store, so the check opens this app's store page.
            val opened = runCatching {
                // If no app handles the market URI, startActivity throws and runCatching turns
                // that into false. NEW_TASK allows starting from a context that is not an
                // Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${BuildConfig.APPLICATION_ID}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.isSuccess
            if (opened) {
                // Success reuses reportRequest, so the notice is the action label followed by the
                // submitted suffix.
                reportRequest(operationNotices, action, true)
            } else {
                AppKeyLog.warning("检查软件更新失败：未找到应用商店")
                showMessage(operationNotices, "检查软件更新失败：未找到应用商店", KeyLogLevel.WARNING)
            }
        }
        "恢复默认" -> {
            // The store is emptied before settings are reloaded and sensors reapplied, so both
            // steps start from an empty store.
            settingsStore.clear()
            DradebexAndroidUiLoadSettings(settingsStore)
            applySensorSettings(settingsStore, renderSurface)
            // The in-memory OSC flag is re-read with its default and pushed to the dispatcher,
            // because the cleared store no longer matches it.
            oscEnabled.value = settingsStore.getBoolean(UiSettingsStore.KEY_OSC_ENABLED, UiSettingsStore.DEFAULT_OSC_ENABLED)
            TapActionDispatcher.configureOsc(context, oscEnabled.value)
            showMessage(operationNotices, "恢复全部默认值")
        }
        else -> {
            // Panels report results through the same callback; failures show as errors.
            val level = if (CalibrationDialogPolicy.dismissDelayMillis(action) == CalibrationDialogPolicy.FAILURE_DISMISS_DELAY_MS) {
                KeyLogLevel.ERROR
            } else {
                KeyLogLevel.INFO
            }
            AppKeyLog.append(level, action)
            showMessage(operationNotices, action, level)
        }
    }
}

// "{0}请求已提交" / "{0}请求失败：未检测到 USB 接收器", logged and shown.
private fun reportRequest(operationNotices: OperationNoticeQueue, label: String, submitted: Boolean) {
    val text = if (submitted) "${label}请求已提交" else "${label}请求失败：未检测到 USB 接收器"
    // The log level and the notice level always follow the same submitted flag.
    if (submitted) AppKeyLog.info(text) else AppKeyLog.error(text)
    showMessage(operationNotices, text, if (submitted) KeyLogLevel.INFO else KeyLogLevel.ERROR)
}
