/*
 * A validity predicate for PC heading calibration that always returns true.
 */
package com.dradebex.androidui

import kotlin.jvm.functions.Function0

internal object PcHeadingAlwaysValid : () -> Boolean {
    override fun invoke(): Boolean = true
}
