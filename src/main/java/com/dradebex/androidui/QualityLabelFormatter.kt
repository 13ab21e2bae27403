/*
 * Formats (id, packet) as "id=N%", where N is packet[10] truncated or 0 if missing.
 */
package com.dradebex.androidui

internal object QualityLabelFormatter : (Pair<Int, FloatArray>) -> CharSequence {
    override fun invoke(entry: Pair<Int, FloatArray>): CharSequence {
        val (id, packet) = entry
        return id.toString() + "=" + (if (packet.size > 10) packet[10] else 0f).toInt() + "%"
    }
}
