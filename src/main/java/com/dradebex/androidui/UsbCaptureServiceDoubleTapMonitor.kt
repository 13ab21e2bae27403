/*
 * Runs one tap-monitor tick and then reschedules itself. While the service runs, the tap session
 * is ready and USB is ready, it drains queued tap events. It dispatches them only if some
 * configured node is enabled and current.
 */
package com.dradebex.androidui

class UsbCaptureServiceDoubleTapMonitor(
    private val service: UsbCaptureService,
) : Runnable {
    override fun run() {
        synchronized(service.tapMonitorLock) {
            // Cleared under the lock before any work, so a new tick can be scheduled while this
            // one runs.
            service.tapMonitorScheduled = false
        }
        if (service.running.get() && service.tapSessionReady && service.isUsbReady()) {
            val targetsConfiguredTapNodes =
                service.tapConfiguration.nodes.indices.any { nodeId ->
                    service.tapAppliedConfigurations.isEnabledAndCurrent(
                        nodeId,
                        service.tapConfiguration,
                    )
                }
            if (targetsConfiguredTapNodes) {
                val epoch = service.tapEventEpoch.get()
                val events = service.consumeTapEvents()
                // If the epoch changed during draining, for example through a tapTestOnly toggle,
                // the drained events are dropped.
                if (epoch == service.tapEventEpoch.get()) {
                    service.dispatchTapEvents(events, epoch)
                }
            }
        }

        // Reschedules every time, even when nothing was dispatched or the service is not ready.
        service.refreshTapMonitor(50L)
    }
}
