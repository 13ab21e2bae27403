/*
 * An immutable feedback record whose timestamp defaults to creation time.
 */
package com.dradebex.androidui

data class TapFeedback(
    val nodes: List<Int> = emptyList(),
    val message: String = "",
    val timeMillis: Long = System.currentTimeMillis()
)
