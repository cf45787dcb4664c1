/*
 * Holds one background color setting, which is black unless another is given.
 */
package com.norviza.myodecoder.ui.components

import androidx.compose.ui.graphics.Color
import com.norviza.myodecoder.ui.theme.colorBlack

data class MotionOption(
  val backgroundColor: Color = colorBlack,
)
