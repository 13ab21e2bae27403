/*
 * Zero-pads to at least two digits with US locale digits, so 7 gives "07" and 123 stays "123".
 */
package com.dradebex.androidui

import java.util.Locale

internal data object BlueTapTwoDigitFormatter : (Int) -> CharSequence {
    override fun invoke(value: Int): CharSequence = "%02d".format(Locale.US, value)
}
