/*
 * Lists the device's IPv4 addresses on local Wi-Fi or Ethernet networks as text, leaving out VPNs,
 * with the active network's addresses first. usableIpv4 filters each link address, and read walks
 * every network known to ConnectivityManager and applies it.
 */
package com.dradebex.androidui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.net.Inet4Address
import java.net.InetAddress

object LocalLanAddress {
    /**
     * Returns null for IPv6, wildcard, loopback, link-local (169.254.x.x) and multicast addresses,
     * and otherwise the dotted text form.
     */
    fun usableIpv4(address: InetAddress): String? =
        (address as? Inet4Address)?.takeUnless {
            it.isAnyLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress || it.isMulticastAddress
        }?.hostAddress

    fun read(context: Context): List<String> {
        // Without a connectivity service the result is an empty list.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return emptyList()
        // A SecurityException from any manager call yields an empty list instead of propagating.
        return try {
            val activeNetwork = manager.activeNetwork
            // sortedBy is stable, so the other networks keep allNetworks order, and distinct keeps
            // the first copy, so a shared address stays at its active-network position.
            manager.allNetworks
                // Addresses of the active network come first.
                .sortedBy { if (it == activeNetwork) 0 else 1 }
                .flatMap { network ->
                    val capabilities = manager.getNetworkCapabilities(network) ?: return@flatMap emptyList()
                    // Only Wi-Fi or Ethernet networks that are not VPNs count as local LAN.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                        (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    ) {
                        emptyList()
                    } else {
                        manager.getLinkProperties(network)
                            ?.linkAddresses
                            .orEmpty()
                            .mapNotNull { usableIpv4(it.address) }
                    }
                }
                .distinct()
        } catch (e: SecurityException) {
            emptyList()
        }
    }
}
