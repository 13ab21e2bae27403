/*
 * Passes each headset state received to the service's logHmdRecenterOscState.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceOnCreateHmdListener(
    private val service: UsbCaptureService,
) : (HmdState) -> Unit {
    override fun invoke(state: HmdState) {
        service.logHmdRecenterOscState(state)
    }
}
