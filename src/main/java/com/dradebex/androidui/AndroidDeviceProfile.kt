/*
 * Decides whether the device is a headset by matching its build identity strings against headset
 * vendor words.
 */
package com.dradebex.androidui

import android.os.Build
import java.util.Locale

object AndroidDeviceProfile {
    fun isHeadset(): Boolean = classify(
        Build.MANUFACTURER,
        Build.BRAND,
        Build.MODEL,
        Build.PRODUCT,
        Build.DEVICE,
    )

    fun classify(vararg values: String): Boolean {
        val text = values.joinToString(" ").lowercase(Locale.ROOT)
        // Letter boundaries make "pico" match only as a whole word, so "picoxr" fails here and is
        // caught by the substring test below.
        return Regex("(^|[^a-z])(oculus|quest|pico)([^a-z]|$)").containsMatchIn(text) ||
            values.any { it.equals("Meta", ignoreCase = true) } ||
            text.contains("picoxr")
    }
}
