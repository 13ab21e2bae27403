/*
 * Wraps a single integer id as its own argument type.
 */
package com.dradebex.androidui

data class KeyLogResourceArgument(val id: Int)
