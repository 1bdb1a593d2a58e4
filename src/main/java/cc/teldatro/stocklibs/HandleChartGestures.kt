/*
 * Turns one pointer gesture into chart state. A single finger moves the crosshair, and two or more
 * fingers zoom between 1x and 8x while panning the visible window. Lifting every finger clears the
 * crosshair, while zoom and panStart keep their values for the next gesture.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.handleChartGestures(
    total: Int,
    boxW: Float,
    cross: MutableState<Offset?>,
    zoom: MutableState<Float>,
    panStart: MutableState<Float>,
) {
    // Touches another handler already consumed still start a gesture here, so the crosshair
    // appears at once.
    val first = awaitFirstDown(requireUnconsumed = false)
    cross.value = first.position
    var pinching = false
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        when {
            pressed.size >= 2 -> {
                pinching = true
                cross.value = null
                // Charts with 8 or fewer bars never zoom, but a pinch still hides the crosshair.
                if (total > 8) {
                    val zoomChange = event.calculateZoom()
                    val pan = event.calculatePan()
                    // With total 120, zoom 1 and zoomChange 2, oldVis is 120 and nextVis is 60.
                    // With no pan, centre is 0 + 60 − 30 = 30, which stays within [0, 60].
                    val oldVis = max(2f, total / zoom.value)
                    val nextZoom = (zoom.value * zoomChange).coerceIn(1f, 8f)
                    val nextVis = max(2f, total / nextZoom)
                    // Keep the visible window centred while zooming, then shift by the horizontal pan.
                    val center = panStart.value + oldVis / 2f - nextVis / 2f - pan.x / boxW * nextVis
                    panStart.value = center.coerceIn(0f, max(0f, total - nextVis))
                    zoom.value = nextZoom
                }
                // Moved changes are consumed so that other pointer handlers checking consumption
                // ignore this pinch.
                event.changes.forEach { change ->
                    if (change.positionChanged()) change.consume()
                }
            }
            // Once a pinch has happened, lifting back to one finger leaves the crosshair hidden
            // until the gesture ends.
            pressed.size == 1 && !pinching -> cross.value = pressed[0].position
        }
    } while (event.changes.any { it.pressed })
    // The loop exits only when no pointer is pressed.
    cross.value = null
}
