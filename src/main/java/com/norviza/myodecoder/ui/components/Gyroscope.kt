/*
 * Draws an orientation indicator: roll and pitch place one circle, and its mirror through the
 * canvas center places a second, with their overlap repainted in the background color. The canvas
 * is then rotated to the line joining the circles and shows the tilt magnitude as text, signed by
 * yaw.
 */
package com.norviza.myodecoder.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norviza.myodecoder.ui.theme.colorSciBlue
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.min
import kotlin.math.sqrt

@Composable
fun Gyroscope(
  modifier: Modifier,
  data: Triple<Float, Float, Float>,
  options: GyroscopeOption,
) {

  // Kept across recompositions and reset before each use, so shapes from earlier frames do not
  // accumulate.
  val path = remember { Path() }

  val textMeasurer = rememberTextMeasurer()

  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    Canvas(
      Modifier
        .fillMaxSize()
        .background(options.backgroundColor)
    ) {
      val radius = (min(size.height, size.width) / 8)
      val (yaw, pitch, roll) = data
      // Roll and pitch in -90..90 map linearly onto 0..width and 0..height; roll 20 on a 200-wide
      // canvas gives x = 110/180 × 200 ≈ 122.
      val (x, y) = (((roll + 90f) / 180f) * size.width) to (((pitch + 90f) / 180f) * size.height)
      val c1 = Offset(x, y)
      // The first center reflected through the canvas center, so the two circles move in opposite
      // directions.
      val c2 = Offset(size.width - x, size.height - y)


      clipRect {
        drawCircle(options.foregroundColor, radius, c1)
        drawCircle(options.foregroundColor, radius, c2)
      }

      path.apply {
        reset()
        addPath(
          Path.combine(
            operation = PathOperation.Intersect,
            path1 = Path().apply { addOval(Rect(c1, radius)) },
            path2 = Path().apply { addOval(Rect(c2, radius)) }
          ))
      }

      // The overlap of both circles is painted in the background color
      drawPath(path, options.backgroundColor)

      // Angle of the line from c2 to c1 plus a quarter turn; equal x would divide by zero, so 0 is
      // used. With pitch 0 the centers share y, giving atan(0) + π/2, which is 90°.
      val theta =
        if (c1.x - c2.x == 0f) 0f else ((atan((c1.y - c2.y) / (c1.x - c2.x)) + (PI / 2)).toFloat())

      val angle = (theta * 180f) / PI.toFloat()

      withTransform({
        rotate(angle, center)
      }) {
        val rotation = sqrt(roll * roll + pitch * pitch)
        val rotationText = "${if (yaw < 0) "-" else ""}${rotation.toInt()}˚"
        // Text shift in dp: a minus sign (yaw < 0) drops the -6 term, and rotations of 10 or more
        // use 28 instead of 18; the preview gives -6 + 28 = 22.
        val textOffsetX = ((if (yaw < 0) 0 else -6) + if (rotation < 10) 18 else 28)
        val style = getSciTextStyle(colorSciBlue, 32f)
        drawText(
          textMeasurer = textMeasurer,
          text = rotationText,
          topLeft = center - Offset(
            x = textOffsetX.dp.toPx(),
            y = 22.dp.toPx()
          ),
          style = style,
          overflow = TextOverflow.Visible
        )
      }

    }
  }

}

@Preview
@Composable
fun GyroscopePreview() {
  Gyroscope(
    modifier = Modifier.size(200.dp, 200.dp),
    data = Triple(1f, 0f, 20f),
    options = GyroscopeOption()
  )
}
