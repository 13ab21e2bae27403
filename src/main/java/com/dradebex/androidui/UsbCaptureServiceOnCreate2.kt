package com.dradebex.androidui

internal class UsbCaptureServiceOnCreate2(
            private val service: UsbCaptureService,
        ) : Function1<HmdState, Unit> {
            override fun invoke(state: HmdState) {
                // Passes each HMD state to the recenter OSC state logger.
                service.logHmdRecenterOscState(state)
            }
        }
