/*
 * Turns a 16-byte calibration chip into URL-safe Base64 and back, applying the same per-byte XOR
 * mask in both directions so decode reverses encode. Either direction throws
 * IllegalArgumentException through require for a chip that is not 16 bytes or is all zero bytes.
 */
package com.dradebex.androidui

import java.util.Base64

internal object CalibrationChipCodec {
    // 16-byte XOR mask applied to the chip bytes.
    private val mask = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    )

    fun valid(chip: ByteArray): Boolean =
        chip.size == 16 && chip.any { it != 0.toByte() }

    fun encode(chip: ByteArray): String {
        require(valid(chip))
        return Base64.getUrlEncoder().encodeToString(
            ByteArray(16) { index ->
                (chip[index].toInt() xor mask[index].toInt()).toByte()
            },
        )
    }

    fun decode(encoded: String): ByteArray {
        val raw = Base64.getUrlDecoder().decode(encoded)
        require(raw.size == 16)
        return ByteArray(16) { index ->
            (raw[index].toInt() xor mask[index].toInt()).toByte()
        }.also { require(valid(it)) }
    }
}
