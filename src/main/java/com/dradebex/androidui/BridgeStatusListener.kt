/*
 * Turns bridge status callbacks into service state changes, run on the service's status handler. A
 * callback is ignored unless its bridge is still the service's current receiver bridge, so a
 * replaced bridge cannot overwrite state. A change of status adds a log entry, with peer detail
 * for RECEIVING and failure detail for ERROR. The new state is then published and the receiver
 * transport state synced. Entering or leaving RECEIVING resets the tap session and either starts
 * calibration work or clears queued chunks and cancels pending calibrations.
 */
package com.dradebex.androidui

import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal class BridgeStatusListener(
    private val service: UsbCaptureService,
    private val bridge: Ref.ObjectRef<ReceiverBridgeTransport>
) : (BridgeStatus, String) -> Unit {
    override fun invoke(state: BridgeStatus, detail: String) {
        // Posting moves all of the state work below onto the handler's thread, in the order the
        // callbacks arrive.
        service.statusHandler.post {
            if (service.receiverBridge !== bridge.element) return@post
            // This is read before the new state is stored below, so the transition checks compare
            // the old status with the new one.
            val previous = UsbCaptureService.mutableBridgeState.value.status
            if (state != previous) {
                val labels = mapOf(
                    BridgeStatus.OFF to R.string.bridge_off,
                    BridgeStatus.STARTING to R.string.bridge_starting,
                    BridgeStatus.WAITING to R.string.bridge_waiting,
                    BridgeStatus.RECEIVING to R.string.bridge_receiving,
                    BridgeStatus.INTERRUPTED to R.string.bridge_interrupted,
                    BridgeStatus.CONFLICT to R.string.bridge_room_conflict,
                    BridgeStatus.ERROR to R.string.bridge_error
                )
                BridgeLog.add(
                    labels.getValue(state),
                    warning = state in setOf(BridgeStatus.INTERRUPTED, BridgeStatus.CONFLICT, BridgeStatus.ERROR)
                )
                if (detail.isNotBlank() && state == BridgeStatus.RECEIVING) {
                    BridgeLog.add(R.string.bridge_log_peer, detail)
                }
                if (detail.isNotBlank() && state == BridgeStatus.ERROR) {
                    BridgeLog.add(R.string.bridge_log_failure, detail, warning = true)
                }
            }
            // ERROR stops the bridge on every report, not only when the status changes.
            if (state == BridgeStatus.ERROR) {
                service.stopBridge(announce = false)
            }
            UsbCaptureService.mutableBridgeState.value = BridgeState(state, detail)
            // Before the tap configuration is pushed: the engine writes through the bridge only
            // while it receives.
            service.syncReceiverTransportState()
            // 桥接首次收到数据：重置会话、刷新标定配置、触发待执行的标定
            if (state == BridgeStatus.RECEIVING && previous != BridgeStatus.RECEIVING) {
                service.invalidateTapSession()
                service.consumeTapEvents()
                // Records when receiving started; it is reset to zero when receiving ends.
                service.usbConnectedAtElapsedMs = SystemClock.elapsedRealtime()
                service.reloadTapConfiguration(true)
                service.runNextCalibrationIfReady()
            }
            // 桥接丢失数据：重置会话、清空队列、取消待执行的标定
            if (state != BridgeStatus.RECEIVING && previous == BridgeStatus.RECEIVING) {
                service.invalidateTapSession()
                service.consumeTapEvents()
                service.usbConnectedAtElapsedMs = 0
                service.usbChunkQueue.clear()
                service.cancelPendingCalibrations("接收器桥接数据中断，校准请求已取消")
            }
        }
    }
}
