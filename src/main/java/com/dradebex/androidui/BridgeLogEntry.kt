/*
 * One log record: id, time, message string resource, string arguments and warning flag.
 */
package com.dradebex.androidui

import androidx.annotation.StringRes

data class BridgeLogEntry(
    val id: Long,
    val timeMillis: Long,
    @param:StringRes val message: Int,
    val args: List<String>,
    val warning: Boolean,
)
