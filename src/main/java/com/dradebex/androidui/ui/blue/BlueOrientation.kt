/*
 * Holds the key and default for the fixed-landscape preference, and detects Horizon OS headsets. A
 * device counts if it reports the standalone VR system feature, or if its manufacturer is Oculus
 * or Meta and its model begins with "Quest".
 */
package com.dradebex.androidui.ui.blue

import android.content.Context
import android.os.Build

object BlueOrientation {
    const val DEFAULT_FIXED_LANDSCAPE = false
    const val KEY_FIXED_LANDSCAPE = "blue.ui.fixed_landscape"

    fun isHorizonOs(context: Context): Boolean {
        val hasStandaloneVrFeature =
            context.packageManager.hasSystemFeature("oculus.hardware.standalone_vr")

        return isHorizonDevice(
            hasStandaloneVrFeature = hasStandaloneVrFeature,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
        )
    }

    /**
     * Takes plain values rather than a Context, so the rule can run on its own.
     */
    internal fun isHorizonDevice(
        hasStandaloneVrFeature: Boolean,
        manufacturer: String,
        model: String,
    ): Boolean {
        // Comparisons ignore case, so "META" with "quest 3" matches.
        return hasStandaloneVrFeature ||
            (
                (manufacturer.equals("Oculus", ignoreCase = true) ||
                    manufacturer.equals("Meta", ignoreCase = true)) &&
                    model.startsWith("Quest", ignoreCase = true)
                )
    }
}
