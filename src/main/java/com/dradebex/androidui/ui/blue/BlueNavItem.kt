package com.dradebex.androidui.ui.blue

/**
 * Equality and hashing come from title and icon, so identical entries compare equal.
 */
data class BlueNavItem(
    val title: String,
    val icon: Int,
)
