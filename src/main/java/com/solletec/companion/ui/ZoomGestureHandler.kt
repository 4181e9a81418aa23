package com.solletec.companion.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

internal class ZoomGestureHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) : Function4<Offset, Offset, Float, Float, Unit> {
    override fun invoke(p1: Offset, p2: Offset, p3: Float, p4: Float) {
        // Scale multiplies by the gesture's zoom factor and is clamped to 1..5: 4 × 2 gives 5.
        scale.floatValue = (scale.floatValue * p3).coerceIn(1f, 5f)
        // The pan adds up with no bounds.
        offsetX.floatValue += p2.x
        offsetY.floatValue += p2.y
    }
}
