/*
 * Names nine panels; each one's ordinal follows the declaration order.
 */
package com.dradebex.androidui

internal enum class Panel {
    CONTROL,
    OUTPUT,
    SKELETON,
    REDIRECT,
    LOG,
    RECORDING,
    SETTINGS,
    HELP,
    TAP,
}
