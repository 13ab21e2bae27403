/*
 * Posts a notice from a string resource when toggled: the enabled text for true, the disabled text
 * for false.
 */
package com.dradebex.androidui

import android.content.Context

internal class ControlPanelHmdNotice(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        AppNotices.postResource(
            context,
            if (value) R.string.blue_mag_assist_enabled_notice else R.string.blue_mag_assist_disabled_notice,
        )
    }
}
