/*
 * One sample of a multichannel time series, with a flag marking a lost packet.
 */
package com.norviza.myodecoder.core.timeseries

/**
 * 一个时间节点
 * @param timestamp 时间戳
 * @param data 数据
 * @param loss 是否丢包
 */
data class TimePoint(val timestamp: Long, val data: FloatArray, val loss: Boolean = false) {
        /**
         * Equality ignores loss, so a lost point and a received point with the same timestamp and
         * data compare equal.
         */
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as TimePoint

                if (timestamp != other.timestamp) return false
                // contentEquals compares elements, whereas FloatArray's own equals compares
                // identity.
                if (!data.contentEquals(other.data)) return false

                return true
        }

        override fun hashCode(): Int {
                var result = timestamp.hashCode()
                result = 31 * result + data.contentHashCode()
                return result
        }
}
