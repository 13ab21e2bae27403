package com.dradebex.androidui

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

/** The claimed USB capture interfaces and the endpoints selected for them. */
data class UsbTransport(
    val claimed: List<UsbInterface>,
    val input: UsbEndpoint,
    val output: UsbEndpoint?,
    val cdcControl: UsbInterface? = null,
    val label: String,
)
