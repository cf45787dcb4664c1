/*
 * Removes one frequency band from a sampled signal with a jDSP Chebyshev band-stop filter; the
 * band edges use the same units as samplingRate.
 */
package com.norviza.myodecoder.core

import com.github.psambit9791.jdsp.filter.Chebyshev

/**
 * 信号处理
 */
object SignalProcessor {
        /**
         * 信号滤波（切比雪夫带阻滤波）
         * @param data 输入数据
         * @param frequencyInterval 阻带区间 Pair(low,high)
         */
        fun filter(data: DoubleArray, samplingRate: Double, frequencyInterval: Pair<Double, Double>): DoubleArray {
                // The order is fixed at 4, so callers choose only the band.
                val order = 4
                val chebyshev = Chebyshev(samplingRate, 1.0, 1)
                return chebyshev.bandStopFilter(data, order, frequencyInterval.first, frequencyInterval.second)
        }
}
