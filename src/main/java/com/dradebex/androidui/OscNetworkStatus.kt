/*
 * Pairs a transport kind with VPN and proxy flags and address strings.
 */
package com.dradebex.androidui

data class OscNetworkStatus(
    val transport: OscNetworkTransport,
    val vpn: Boolean,
    val httpProxy: Boolean,
    val addresses: List<String>,
)
