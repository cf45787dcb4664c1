package com.norviza.myodecoder.ui.components

import androidx.compose.ui.graphics.Color
import com.norviza.myodecoder.ui.theme.colorBlack

/**
 * Compared by value; backgroundColor falls back to colorBlack when not given.
 */
data class CompassOption(
    val backgroundColor: Color = colorBlack
)
