/*
 * Carries the ids of the nodes listed as failed; the list is empty by default.
 */
package com.dradebex.androidui

data class TapConfigurationStatus(val failedNodes: List<Int> = emptyList())
