/*
 * Transport kinds that a network status can report, including OTHER and NONE.
 */
package com.dradebex.androidui

enum class OscNetworkTransport {
    WIFI,
    ETHERNET,
    CELLULAR,
    OTHER,
    NONE,
}
