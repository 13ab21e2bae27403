/*
 * Pairs an integer id with a list of arguments of any type.
 */
package com.dradebex.androidui

data class KeyLogResource(
    val id: Int,
    val arguments: List<Any>
)
