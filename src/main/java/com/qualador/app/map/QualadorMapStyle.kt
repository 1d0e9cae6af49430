/*
 * Builds a color filter that brightens colors by chaining a per-channel scale with a second
 * scale-and-offset matrix.
 */
package com.qualador.app.map

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

fun qualadorMapColorFilter(): ColorMatrixColorFilter {
    val matrix = ColorMatrix()

    matrix.postConcat(
        ColorMatrix().apply {
            setScale(1.42f, 1.42f, 1.48f, 1f)
        },
    )

    // postConcat applies this after the scale, so red 100 becomes 142, then 142×1.12+8 ≈ 167.
    matrix.postConcat(
        ColorMatrix(
            floatArrayOf(
                1.12f, 0f, 0f, 0f, 8f,
                0f, 1.12f, 0f, 0f, 8f,
                0f, 0f, 1.14f, 0f, 10f,
                0f, 0f, 0f, 1f, 0f,
            ),
        ),
    )

    return ColorMatrixColorFilter(matrix)
}
