package com.norviza.myodecoder.core

import com.norviza.myodecoder.core.timeseries.TimePoint
import com.norviza.myodecoder.core.timeseries.mutableStateTimeSeriesQueueOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

class CoreTest {
    private fun assertPoint(x: Double, y: Double, z: Double, p: Point) {
        assertEquals(x, p.x, 1e-9)
        assertEquals(y, p.y, 1e-9)
        assertEquals(z, p.z, 1e-9)
    }

    @Test
    fun quaternionTurnsPointsAndGivesEulerAnglesIncludingAtGimbalLock() {
        val c = sqrt(0.5)
        val aboutZ = Quaternion(1.0, 0.0, 0.0, 1.0)
        val turn = (aboutZ / aboutZ.norm()).rotationMatrix()
        assertPoint(0.0, 1.0, 0.0, turn * Point(1.0, 0.0, 0.0))
        assertPoint(0.0, 0.0, PI / 2, turn.toAngles())
        // pitch of 90° about y: yaw is fixed at 0
        assertPoint(0.0, PI / 2, 0.0, Quaternion(c, 0.0, c, 0.0).rotationMatrix().toAngles())
    }

    @Test
    fun bandStopRemovesAToneInsideAndPassesOneOutside() {
        fun rmsAfterFilter(hz: Double): Double {
            val tone = DoubleArray(4000) { sin(2 * PI * hz * it / 1000.0) }
            val out = SignalProcessor.filter(tone, 1000.0, Pair(45.0, 55.0)).drop(1000)
            return sqrt(out.sumOf { it * it } / out.size)
        }
        assertTrue(rmsAfterFilter(50.0) < 0.05)
        assertTrue(rmsAfterFilter(5.0) > 0.6)
    }

    @Test
    fun timeIsNowAsSeventeenDigits() {
        val format = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")
        val before = LocalDateTime.now()
        val time = TimeConvertor.time
        val after = LocalDateTime.now()
        assertTrue(time.matches(Regex("\\d{17}")))
        val parsed = LocalDateTime.parse(time, format)
        assertTrue(!parsed.isBefore(before.withNano(before.nano / 1_000_000 * 1_000_000)) && !parsed.isAfter(after))
    }

    @Test
    fun queueKeepsTheNewestPointsOldestFirst() {
        val queue = mutableStateTimeSeriesQueueOf(3)
        val identity = queue.updaterIdentity()
        for (t in 1L..5L) queue.add(TimePoint(t, floatArrayOf(t.toFloat())))
        assertNotEquals(identity, queue.updaterIdentity())
        assertEquals(3, queue.size())
        assertEquals(listOf(4L, 5L), queue.toSubsequence(2).map { it.timestamp })
        assertEquals(listOf(3L, 4L, 5L), queue.toSubsequence(10).map { it.timestamp })
    }

    @Test
    fun demoPrintsQueueIdentitySizeAndNewestTenPoints() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try {
            com.norviza.myodecoder.core.timeseries.main()
        } finally {
            System.setOut(stdout)
        }
        val lines = out.toString().lines().filter { it.isNotEmpty() }
        assertEquals(13, lines.size)
        assertEquals("12", lines[2])
        assertTrue(lines[3].startsWith("TimePoint(timestamp=41,") && lines[12].startsWith("TimePoint(timestamp=0,"))
    }
}
