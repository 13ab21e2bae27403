/*
 * Binds an action to a node id, keyed by a random UUID.
 */
package com.dradebex.androidui

import java.util.UUID

data class TapRule(
    val id: String = UUID.randomUUID().toString(),
    val nodeId: Int = 0,
    val action: TapAction = TapAction.NONE
)
