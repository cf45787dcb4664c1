package com.norviza.myodecoder.core.timeseries

/**
 * 创建一个可变状态的时序队列
 */
fun mutableStateTimeSeriesQueueOf(size: Int, channelSize: Int = 1) = TimeSeriesQueue(size, channelSize)

/**
 * 队列的简单演示：写入 101 个时间戳循环重复的数据点并打印状态
 */
fun main() {
        val queue = mutableStateTimeSeriesQueueOf(12)
        for (i in 0 until 101) {
                // i % 50 wraps timestamps from 49 back to 0, so stamps repeat and go backwards.
                queue.add(TimePoint(i.toLong() % 50, floatArrayOf(i.toFloat())))
        }
        println(queue)
        println(queue.updaterIdentity())
        println(queue.size())
        for (point in queue.toSubsequence(10)) {
                println(point)
        }
}
