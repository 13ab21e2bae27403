package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsRunner5(
                private val service: UsbCaptureService,
            ) : Function1<() -> Unit, Unit> {
                override fun invoke(task: () -> Unit) {
                    // Runs each task on the status handler's thread, not the caller's.
                    service.statusHandler.post { task() }
                }
            }
