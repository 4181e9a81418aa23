/*
 * Applies each transform event to the shared zoom and pan state, ignoring rotation and centroid.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

internal class ZoomGestureHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) : Function4<Offset, Offset, Float, Float, Unit> {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        // Each event's zoom multiplies the scale, which is then clamped to the range 1 to 5, so
        // 4.5 × 1.2 = 5.4 becomes 5.
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        offsetX.floatValue += pan.x
        offsetY.floatValue += pan.y
    }
}
