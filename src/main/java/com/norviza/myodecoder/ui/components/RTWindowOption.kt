package com.norviza.myodecoder.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norviza.myodecoder.ui.theme.colorBlack
import com.norviza.myodecoder.ui.theme.colorLightGray
import com.norviza.myodecoder.ui.theme.colorSciBlue

/**
 * A value of voltRange (times voltScale) reaches the top or bottom padding.
 */
data class RTWindowOption(
    val roundedSize: Dp = 4.dp,
    val backgroundColor: Color = colorBlack,
    val verticalPadding: Dp = 4.dp,
    val horizontalPadding: Dp = 4.dp,
    val voltRange: Float = 10f,
    val boldLine: Boolean = false,
    val signalColor: Color = colorSciBlue,
    val showPacketLoss: Boolean = true,
    val packetLossColor: Color = colorLightGray.copy(alpha = 0.3f),
    val showXAxis: Boolean = true,
    val tickCount: Int = 10,
    val showYAxis: Boolean = true,
    val voltScale: MutableState<Float> = mutableStateOf(1f),
)
