/*
 * Rebuilds a UTF-8 string from four Base64 pairs: each even-indexed part is XORed byte by byte
 * with the next part, which must decode to the same length. The results are joined in order.
 */
package com.dradebex.androidui

import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.text.Charsets

object ReleaseAuth {
    fun decode(parts: List<String>): String {
        require(parts.size == 8)
        val output = ByteArrayOutputStream()
        for (pair in 0 until 4) {
            val encoded = Base64.getDecoder().decode(parts[pair * 2])
            val mask = Base64.getDecoder().decode(parts[pair * 2 + 1])
            require(encoded.size == mask.size)
            for (index in encoded.indices) {
                output.write(encoded[index].toInt() xor mask[index].toInt())
            }
        }
        return output.toByteArray().toString(Charsets.UTF_8)
    }
}
