package com.dradebex.androidui

internal class UsbCaptureServiceOpenDevice4(
            private val service: UsbCaptureService,
        ) : Function0<Unit> {
            override fun invoke() {
                // Runs the decode loop on whatever thread invokes this.
                service.decodeLoop()
            }
        }
