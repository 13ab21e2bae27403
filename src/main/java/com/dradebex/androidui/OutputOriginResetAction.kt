/*
 * Resets the output origin through MainActivity first, then passes the message to the callback
 * with a fixed notice in front.
 */
package com.dradebex.androidui

internal class OutputOriginResetAction(private val onAction: (String) -> Unit) : (String) -> Unit {
    override fun invoke(message: String) {
        MainActivity.resetOutputOrigin()
        onAction("输出原点已重置 · $message")
    }
}
