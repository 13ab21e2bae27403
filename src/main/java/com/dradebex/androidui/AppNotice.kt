/*
 * A notice message plus a flag marking it as a warning.
 */
package com.dradebex.androidui

data class AppNotice(
    val message: String,
    val warning: Boolean,
)
