/*
 * Enumerates the outcomes of an OSC address check, from NONE through IDENTITY.
 */
package com.dradebex.androidui

enum class OscAddressIssue {
    NONE,
    LOOPBACK,
    INVALID_ADDRESS,
    UNSUPPORTED_TRANSPORT,
    IDENTITY,
}
