package com.norviza.myodecoder.ui.theme

import androidx.compose.ui.graphics.Color

val colorBlack = Color(0xFF000000)
val colorWhite = Color(0xFFFFFFFF)
val colorLightGray = Color(0xFFD3D3D3)
val colorTransparent = Color(0x00000000)
val colorSciBlue = Color(0xFF00BFFF)
