/*
 * Formats a version-to-count map entry as a label, so an entry 3 to 5 gives "v_3×5".
 */
package com.dradebex.androidui

internal object TrackerVersionLabel : (Map.Entry<Int, Int>) -> CharSequence {
    override fun invoke(entry: Map.Entry<Int, Int>): CharSequence {
        val (version, count) = entry
        return "v_$version×$count"
    }
}
