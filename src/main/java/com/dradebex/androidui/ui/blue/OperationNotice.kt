/*
 * Immutable notice carrying an id, text and log level; `warning` is true for both WARNING and
 * ERROR levels.
 */
package com.dradebex.androidui.ui.blue

import com.dradebex.androidui.KeyLogLevel

internal data class OperationNotice(
    val id: Long,
    val text: String,
    val level: KeyLogLevel,
) {
    val warning: Boolean
        get() = level == KeyLogLevel.WARNING || level == KeyLogLevel.ERROR
}
