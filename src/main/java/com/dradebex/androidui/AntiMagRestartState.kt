/*
 * Immutable pair of a revision number and an optional deadline that is null by default.
 */
package com.dradebex.androidui

data class AntiMagRestartState(
    val revision: Long,
    val deadlineElapsedMs: Long? = null,
)
