/*
 * Normalizes, checks, generates and formats room codes, which are either six-digit legacy codes or
 * uppercase alphanumeric codes of up to 16 characters. display shows 12-character codes as
 * ABCD-EFGH-JKMN, and normalize removes the dashes again.
 */
package com.dradebex.androidui

import java.security.SecureRandom
import java.util.Locale

internal object P2pRoomCode {
    /**
     * There are 31 symbols: A-Z without I, L and O, plus the digits 2-9.
     */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    fun normalize(value: String): String =
        value.uppercase(Locale.ROOT).filterNot { it == '-' || it.isWhitespace() }

    fun isLegacy(value: String): Boolean =
        value.length == 6 && value.all { it in '0'..'9' }

    /**
     * A six-character all-digit code counts as legacy and never as random.
     */
    fun isRandom(value: String): Boolean =
        value.length in 1..16 && value.all { it in 'A'..'Z' || it in '0'..'9' } && !isLegacy(value)

    fun isValid(value: String): Boolean = isLegacy(value) || isRandom(value)

    fun generate(random: SecureRandom = SecureRandom()): String = buildString(12) {
        repeat(12) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    fun generateSixDigits(random: SecureRandom = SecureRandom()): String = buildString(6) {
        repeat(6) { append(random.nextInt(10)) }
    }

    fun display(value: String): String =
        if (isRandom(value) && value.length == 12) value.chunked(4).joinToString("-") else value
}
