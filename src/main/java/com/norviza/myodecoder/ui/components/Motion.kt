/*
 * Draws a compass and a tilted info card from one sensor sample list of at least nine floats.
 * Motion derives two tilt angles from data[0..2], recenters data[6..8] against running min/max
 * ranges kept by updateMinMax, and projects them through the tilt angles. It then smooths the
 * resulting heading with average over a five-sample window. The ranges and the window are
 * remembered state, so every composition of Motion feeds one new sample into them. drawCompass
 * paints the dial that Motion turns by the smoothed heading.
 */
package com.norviza.myodecoder.ui.components

import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.ArrayDeque
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun Motion(modifier: Modifier, data: List<Float>, options: MotionOption) {
    // Tilt from data[1] against the length of the data[0]/data[2] pair; the second atan2 argument
    // is never negative, so the result stays within -90..90 degrees.
    val angleYX = Math.atan2(data[1].toDouble(), sqrt(data[0].toDouble().pow(2) + data[2].toDouble().pow(2)))
    // Full-range atan2, so this angle spans -180..180 degrees.
    val angleXZ = Math.atan2(data[0].toDouble(), data[2].toDouble())

    // Original right handed quaternion without quaternion compensation
    val origQuatX = -data[7]
    val origQuatY = data[6]
    val origQuatZ = -data[8]

    val angleX = Math.toDegrees(angleYX)
    val angleY = Math.toDegrees(angleXZ)

    // These start values put min above and max below typical samples, so the first stored sample
    // sets both; until then the midpoint term below is zero and the raw value passes through
    // unchanged.
    val minQuatX = remember { mutableStateOf(10_000F) }
    val maxQuatX = remember { mutableStateOf(-10_000F) }
    updateMinMax(origQuatX, minQuatX, maxQuatX)

    val minQuatY = remember { mutableStateOf(10_000F) }
    val maxQuatY = remember { mutableStateOf(-10_000F) }
    updateMinMax(origQuatY, minQuatY, maxQuatY)

    val minQuatZ = remember { mutableStateOf(10_000F) }
    val maxQuatZ = remember { mutableStateOf(-10_000F) }
    updateMinMax(origQuatZ, minQuatZ, maxQuatZ)

    // Subtracts the midpoint (min+max)/2 of the seen range: with min -2 and max 4, a raw 3 becomes
    // 3 - (-2) - 3 = 2.
    val quatX = origQuatX - minQuatX.value - ((maxQuatX.value - minQuatX.value) / 2)
    val quatY = origQuatY - minQuatY.value - ((maxQuatY.value - minQuatY.value) / 2)
    val quatZ = origQuatZ - minQuatZ.value - ((maxQuatZ.value - minQuatZ.value) / 2)

    // Projects the centered components through the two tilt angles; the heading below is taken
    // from these two results only.
    val quatCompX = quatX * cos(angleYX) + quatZ * sin(angleYX)
    val quatCompZ = quatX * sin(angleXZ) * sin(angleYX) + quatY * cos(angleXZ) - quatZ * sin(angleXZ) * cos(angleYX)

    // Moving window of the last 5 heading angles for smoothing
    val prevHeadings = remember { ArrayDeque<Float>(5) }
    val angle = Math.toDegrees(atan2(quatCompZ, quatCompX)).toFloat()
    // Drops the oldest entry before adding, so the window never exceeds five and average never
    // receives an empty queue here.
    if (prevHeadings.size >= 5) prevHeadings.removeFirst()
    prevHeadings.addLast(angle)

    val heading = average(prevHeadings)

    // Label angle 0 is drawn at the right edge, so the extra -90 puts N at the top for heading 0.
    // The background stays upright; only the compass turns.
    Box(modifier = modifier.background(options.backgroundColor)
        .rotate(-heading - 90F)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawCompass()
        }
    }
    Box(Modifier.size(120.dp, 150.dp)
        .graphicsLayer(
            rotationX = angleX.toFloat(),
            rotationY = angleY.toFloat(),
        ).clip(RoundedCornerShape(8.dp))
        .background(Color.Cyan)
    ) {
        // Z shows the same value the compass is rotated by, not the smoothed heading itself.
        val str = String.format("X: %4.1f°\nY: %4.1f°\nZ: %4.1f°", angleX.toFloat(), angleY.toFloat(), -heading - 90F)
        Text(str, modifier = Modifier.size(100.dp, 80.dp)
            .background(Color.LightGray)
            .padding(12.dp)
            .align(Alignment.Center),
            style = TextStyle(fontSize = 15.sp))
    }
}

/**
 * Widens a remembered range only with samples whose magnitude exceeds threshold; with the default
 * 1, a value of 0.5 never moves min or max, while 3 does.
 */
fun updateMinMax(value: Float, minState: MutableState<Float>, maxState: MutableState<Float>, threshold: Float = 1F) {
    if (value > maxState.value) {
        if (value > threshold || value < -threshold) maxState.value = value
    }
    if (value < minState.value) {
        if (value > threshold || value < -threshold) minState.value = value
    }
}

/**
 * Plain arithmetic mean; an empty queue would give 0/0, which is NaN.
 */
fun average(queue: ArrayDeque<Float>): Float = queue.sum() / queue.size

fun DrawScope.drawCompass() {
    val radius = size.minDimension / 2 // 半径
    val centerX = size.width / 2
    val centerY = size.height / 2

    drawCircle(
        color = Color.White,
        radius = radius,
        center = center,
        style = Stroke(2f)
    )

    // 绘制 N, E, S, W 方向
    val directions = listOf(
        "N" to 0f,
        "NE" to 45f,
        "E" to 90f,
        "SE" to 135f,
        "S" to 180f,
        "SW" to 225f,
        "W" to 270f,
        "NW" to 315.00f
    )

    // 绘制方向标记
    val pt = Paint().apply {
        this.color = AndroidColor.WHITE
        textSize = 40f
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    for (direction in directions) {
        val angle = Math.toRadians(direction.second.toDouble())
        // Angles are in canvas space: 0 points right and, since y grows downward, larger angles
        // turn clockwise, so E at 90 sits below center before Motion rotates the dial; labels sit
        // 60 px inside the rim.
        val x = centerX + (radius - 60) * cos(angle)
        val y = centerY + (radius - 60) * sin(angle)
        // The +15 lowers the baseline so the 40-size letters sit around their point instead of
        // above it.
        drawContext.canvas.nativeCanvas.drawText(direction.first, x.toFloat(), y.toFloat() + 15, pt)
    }

    // 绘制刻度值
    val tickPaint = Paint().apply {
        color = AndroidColor.WHITE
        textSize = 20f
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.CENTER
    }

    // Steps through 0, 30, ..., 330 and skips multiples of 90, leaving eight numeric ticks (30,
    // 60, 120, ...) drawn 40 px inside the rim.
    for (i in 0..<360 step 30) {
        if (i % 90 != 0) {
            val tickAngle = Math.toRadians(i.toDouble())
            val x = centerX + (radius - 40) * cos(tickAngle)
            val y = centerY + (radius - 40) * sin(tickAngle)
            drawContext.canvas.nativeCanvas.drawText(i.toString(), x.toFloat(), y.toFloat() + 7, tickPaint)
        }
    }
}

@Preview
@Composable
fun MotionPreview() {
    Box(modifier = Modifier.size(360.dp, 360.dp)) {
        // Nine equal values cover the highest index Motion reads, data[8].
        Motion(Modifier.fillMaxSize(), ArrayList<Float>(9).also {
            for (i in 0..<9) it.add(0.1F)
        }, MotionOption())
    }
}
