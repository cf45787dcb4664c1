/*
 * Draws a compass: a background image filling the box, with a small white dot on a circle around
 * the centre at the angle given in degrees by data. Both radii scale with the canvas height, so
 * the drawing follows the size set by the caller's modifier.
 */
package com.norviza.myodecoder.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norviza.myodecoder.R
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Compass(modifier: Modifier, data:Float, options: CompassOption){
    // Degrees to radians, e.g. 90 gives π/2.
    val angleRad = Math.PI * data / 180.0
    // draw
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // background
        Image(
            painter = painterResource(R.drawable.compass_bg),
            contentDescription = "compass",
            modifier = Modifier.fillMaxSize().background(options.backgroundColor)
        )
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // draw circle
            Canvas(Modifier.fillMaxSize()) {
                // Path radius is 28% of the canvas height, e.g. 100.8 for a height of 360.
                val r1 = (size.height * 0.28f).toDouble()
                val dx1 = (r1 * cos(angleRad)).toFloat()
                val dy1 = (r1 * sin(angleRad)).toFloat()
                // Subtracting the offsets puts 0 degrees left of centre and 90 above it, since
                // canvas y grows downward; the dot's radius is 3.5% of the height.
                drawCircle(color = Color.White, radius = size.height * 0.035f, center = Offset(size.width / 2f - dx1, size.height / 2f - dy1))
            }
        }
    }
}

@Preview
@Composable
fun CompassPreview(){
    Box(modifier = Modifier.size(360.dp, 360.dp), contentAlignment = Alignment.TopStart) {
        Compass(Modifier.fillMaxSize(), 0.0f, CompassOption())
    }
}
