/*
 * Passes the chosen target's host and port to the apply callback; both must be non-null, because
 * `!!` throws otherwise.
 */
package com.dradebex.androidui.ui.blue

import com.dradebex.androidui.OscTargetResult

private class ApplyChosenAction(
    private val onApply: (String, Int) -> Unit,
    private val chosen: OscTargetResult,
) : () -> Unit {
    override fun invoke() {
        onApply(chosen.host!!, chosen.port!!)
    }
}
