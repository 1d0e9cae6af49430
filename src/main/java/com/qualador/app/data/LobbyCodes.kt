/*
 * Generates and normalizes lobby codes; generated lowercase codes pass through normalize, so they
 * match typed codes.
 */
package com.qualador.app.data

import java.util.Locale
import kotlin.random.Random

/**
 * 5-character codes from a–z and 0–9, normalized to upper case.
 */
object LobbyCodes {
    private const val LENGTH = 5
    private val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * Only trims and upper-cases; length and characters are not checked.
     */
    fun normalize(code: String): String =
        code.trim().uppercase(Locale.ROOT)

    fun generate(): String =
        normalize(
            (1..LENGTH)
                .map { alphabet[Random.nextInt(alphabet.length)] }
                .joinToString(""),
        )
}
