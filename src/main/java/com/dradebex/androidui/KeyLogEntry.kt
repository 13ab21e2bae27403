/*
 * Immutable log line: id, millisecond timestamp, level, message, optional resource.
 */
package com.dradebex.androidui

data class KeyLogEntry(
    val id: Long,
    val timestampMillis: Long,
    val level: KeyLogLevel,
    val message: String,
    val resource: KeyLogResource? = null
)
