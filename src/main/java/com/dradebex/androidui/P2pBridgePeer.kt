/*
 * A peer's public, local and IPv6 endpoints with ports, plus session ID.
 */
package com.dradebex.androidui

data class P2pBridgePeer(
    val publicIp: String,
    val publicPort: Int,
    val localIp: String,
    val localPort: Int,
    val ipv6: String,
    val ipv6Port: Int,
    val sessionId: String,
)
