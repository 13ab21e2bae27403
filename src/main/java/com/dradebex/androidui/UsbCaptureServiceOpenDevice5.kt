package com.dradebex.androidui

internal class UsbCaptureServiceOpenDevice5(
            private val service: UsbCaptureService,
        ) : Function0<Unit> {
            override fun invoke() {
                // Runs the read loop on whatever thread invokes this.
                service.readLoop()
            }
        }
