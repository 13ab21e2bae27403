/*
 * Wraps onAction as a no-argument callback that sends one fixed label string.
 */
package com.dradebex.androidui.ui.blue

private class BlueQuickControlsStraightenActionB(
    private val onAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("航向回正")
    }
}
