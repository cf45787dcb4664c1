package com.norviza.myodecoder.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Monospaced bold text for the instrument read-outs; size is in sp.
 */
fun getSciTextStyle(color: Color, size: Float) =
    TextStyle(color = color, fontSize = size.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
