/*
 * Validates OSC target hosts: ipv4 turns a dotted-quad string into a normalized address or null,
 * and issue builds on it to classify a host and transport as usable or as a specific problem.
 */
package com.dradebex.androidui

object OscTargetPolicy {
    fun ipv4(value: String?): String? {
        val parts = value?.split('.') ?: return null
        if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || !it.all { c -> c in '0'..'9' } }) return null
        val octets = parts.map { part -> part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null }
        // Rejects 0.x.x.x, multicast/reserved ranges and the broadcast address.
        if (octets[0] == 0 || octets[0] >= 224 || octets == listOf(255, 255, 255, 255)) return null
        return octets.joinToString(".")
    }

    fun issue(host: String?, transport: String?, queryHost: String, localAddresses: Set<String>, localIdentityVerified: Boolean): OscAddressIssue {
        // A null transport is accepted; any other value must be UDP in any letter case.
        if (transport != null && !transport.equals("UDP", ignoreCase = true)) return OscAddressIssue.UNSUPPORTED_TRANSPORT
        val address = ipv4(host) ?: return OscAddressIssue.INVALID_ADDRESS
        // A 127.x address counts as LOOPBACK only when the queried host is not among
        // localAddresses and local identity is unverified.
        return if (address.startsWith("127.") && queryHost !in localAddresses && !localIdentityVerified) OscAddressIssue.LOOPBACK else OscAddressIssue.NONE
    }
}
