package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsRunner2(
                private val service: UsbCaptureService,
            ) : Function0<Boolean> {
                /**
                 * Reports whether tap actions are busy, as the service decides.
                 */
                override fun invoke(): Boolean = service.tapActionsBusy()
            }
