package com.norviza.myodecoder.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.norviza.myodecoder.ui.components.RTWindowOption

/**
 * 全局配置
 */
object GlobalConfig {
        /**
         * Waveform window in milliseconds, held as Compose state so the slider and RTWindow redraw.
         */
        var windowSize by mutableIntStateOf(2000)

        val rtWindowOption = RTWindowOption()
}
