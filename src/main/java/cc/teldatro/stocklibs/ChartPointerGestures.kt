/*
 * Connects the chart's touch handling to Compose pointer input. Each gesture, from first touch
 * until every pointer lifts, runs handleChartGestures, which updates the shared crosshair, zoom
 * and pan-start states. panZoomGesture wraps the same call as a lambda for Modifier.pointerInput.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.chartPointerGestures(
    total: Int,
    boxW: Float,
    cross: MutableState<Offset?>,
    zoom: MutableState<Float>,
    panStart: MutableState<Float>,
) {
    // awaitEachGesture starts the block again after each gesture ends, so the pinching flag inside
    // handleChartGestures resets for every new touch.
    awaitEachGesture {
        handleChartGestures(total, boxW, cross, zoom, panStart)
    }
}

/** The chart gestures as a Modifier.pointerInput block. */
internal fun panZoomGesture(total: Int, boxW: Float, cross: MutableState<Offset?>, zoom: MutableState<Float>, panStart: MutableState<Float>): suspend PointerInputScope.() -> Unit =
    { chartPointerGestures(total, boxW, cross, zoom, panStart) }
