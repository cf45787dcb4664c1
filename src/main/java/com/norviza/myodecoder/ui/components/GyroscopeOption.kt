/*
 * Colors for Gyroscope: the background fills the canvas and hides the circles' overlap, and the
 * foreground paints the circles.
 */
package com.norviza.myodecoder.ui.components

import androidx.compose.ui.graphics.Color
import com.norviza.myodecoder.ui.theme.colorBlack
import com.norviza.myodecoder.ui.theme.colorWhite

data class GyroscopeOption(
  val backgroundColor: Color = colorBlack,
  val foregroundColor: Color = colorWhite,
)
