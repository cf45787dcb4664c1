/*
 * Keeps a sliding window of the latest TimePoints for display. Each add bumps a Compose int state,
 * and every read goes through that state, so composables recompose when new points arrive.
 */
package com.norviza.myodecoder.core.timeseries

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * 有界时序队列：最多保存 capacity 个点，满时最旧的点出队
 * @param channelSize 每个点的通道数
 */
class TimeSeriesQueue(private val capacity: Int, val channelSize: Int = 1) {
        private val points = ArrayDeque<TimePoint>(capacity)

        // Compose state bumped at every update, so whoever reads the queue redraws.
        private var updater by mutableIntStateOf(0)

        fun add(point: TimePoint) {
                // With capacity 0, this throws on the empty deque.
                if (points.size >= capacity) points.removeFirst()
                points.addLast(point)
                updater++
        }

        /**
         * Reading updater subscribes Compose callers; its value is discarded.
         */
        fun size(): Int = updater.let { points.size }

        /**
         * The newest n points, oldest first.
         */
        fun toSubsequence(n: Int): List<TimePoint> = updater.let { points.takeLast(n) }

        fun updaterIdentity(): Int = updater

        override fun toString() = points.joinToString(prefix = "TimeSeriesQueue(${points.size}/$capacity, channels=$channelSize: ", postfix = ")") {
                "${it.timestamp}${if (it.loss) "(loss)" else ""}=${it.data.contentToString()}"
        }
}

/**
 * 创建一个可变状态的时序队列
 */
fun mutableStateTimeSeriesQueueOf(size: Int, channelSize: Int = 1) = TimeSeriesQueue(size, channelSize)

/**
 * 队列的简单演示：写入 101 个时间戳循环重复的数据点并打印状态
 */
fun main() {
        // With capacity 12, the 101 adds leave i = 89..100 (timestamps 39..49, 0), so this prints
        // 101, then 12, then i = 91..100.
        val queue = mutableStateTimeSeriesQueueOf(12)
        for (i in 0 until 101) {
                queue.add(TimePoint(i.toLong() % 50, floatArrayOf(i.toFloat())))
        }
        println(queue)
        println(queue.updaterIdentity())
        println(queue.size())
        for (point in queue.toSubsequence(10)) {
                println(point)
        }
}
