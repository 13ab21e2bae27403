/*
 * Immutable result for one OSC target: identity, kind and status, optional discovery and resolved
 * endpoints, transport, address issue, fallback flag and error code.
 */
package com.dradebex.androidui

data class OscTargetResult(
    val key: String,
    val name: String,
    val kind: OscServiceKind,
    val status: OscServiceStatus,
    val discoveryHost: String? = null,
    val discoveryPort: Int? = null,
    val host: String? = null,
    val port: Int? = null,
    val transport: String? = null,
    val issue: OscAddressIssue = OscAddressIssue.NONE,
    val fallback: Boolean = false,
    val errorCode: Int? = null,
)
