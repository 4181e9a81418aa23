/*
 * Runs the transform-gesture detector on pointer input and routes every pinch and pan to a handler
 * that updates the shared scale and offset states.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    detectTransformGestures(onGesture = ZoomGestureHandler(scale, offsetX, offsetY))
}
