/*
 * Two slider rows let the user adjust plot display settings held in GlobalConfig. ZoomTime edits
 * the time window and ZoomScale edits the voltage scale. Both composables read from and write to
 * GlobalConfig directly, with no local state. Each row has three parts: a text readout of the
 * current value, a slider spanning 0.1 to 10, and a clear button that restores a default value.
 */
package com.norviza.myodecoder.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norviza.myodecoder.core.GlobalConfig
import com.norviza.myodecoder.ui.theme.colorWhite

@Composable
fun ZoomTime() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Row (modifier = Modifier.fillMaxWidth(0.18f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top){
            // windowSize is kept in milliseconds, so it is divided by 1000 to show seconds. For
            // example, 2000 is shown as "2.000s". String.format uses the default locale, so the
            // decimal separator can differ between devices.
            val timeText = String.format("%.3fs", GlobalConfig.windowSize / 1e3f)
            Text (text = timeText, color = colorWhite)
        }
        // The slider works in seconds and writes back whole milliseconds. Its range of 0.1 to 10 s
        // maps to 100 to 10000 ms. The toInt conversion truncates, so 0.1234 s is stored as 123
        // ms.
        Slider(
            value = GlobalConfig.windowSize / 1e3f,
            onValueChange = {
                GlobalConfig.windowSize = (it * 1000).toInt()
            },
            valueRange = 0.1f..10.0f,
            modifier = Modifier.fillMaxWidth(0.62f),
            colors = SliderDefaults.colors(
                thumbColor = colorWhite,
                activeTrackColor = colorWhite,
                activeTickColor = colorWhite
            )
        )
        Row (modifier = Modifier.fillMaxWidth(0.2f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Resets the time window to 2000 ms, which is 2 seconds and lies inside the slider's
            // range.
            IconButton(
                onClick = { GlobalConfig.windowSize = 2000 },
                modifier = Modifier
                    .fillMaxSize(),
            ) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    null
                )
            }
        }
    }
}

@Composable
fun ZoomScale(){
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Row (modifier = Modifier.fillMaxWidth(0.18f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top){
            // Shows the scale as a multiplier with three decimals. For example, 1.5 is shown as
            // "×1.500".
            val scaleText = String.format("×%.3f", GlobalConfig.rtWindowOption.voltScale.value)
            Text (text = scaleText, color = colorWhite)
        }
        // The slider value is stored unchanged as the multiplier, within the range 0.1 to 10.
        Slider(
            value = GlobalConfig.rtWindowOption.voltScale.value,
            onValueChange = {
                GlobalConfig.rtWindowOption.voltScale.value = it
            },
            valueRange = 0.1f..10.0f,
            modifier = Modifier.fillMaxWidth(0.62f),
            colors = SliderDefaults.colors(
                thumbColor = colorWhite,
                activeTrackColor = colorWhite,
                activeTickColor = colorWhite
            )
        )
        Row (modifier = Modifier.fillMaxWidth(0.2f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Resets the voltage scale to 1.0.
            IconButton(
                onClick = { GlobalConfig.rtWindowOption.voltScale.value = 1.0f },
                modifier = Modifier
                    .fillMaxSize(),
            ) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    null
                )
            }
        }
    }
}
