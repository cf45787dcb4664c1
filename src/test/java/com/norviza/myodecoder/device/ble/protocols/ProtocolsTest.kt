package com.norviza.myodecoder.device.ble.protocols

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolsTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun emgDecodesSamplesAndStopsAtABadHeaderOrCutOffTail() {
        val stream = bytes(0x03, 0xFF, 0xFF, 0xFF, 0xFE, 2, 0x01, 0x02, 0xFF, 0xFF, 0x00, 0x00, 0x00, 0x01, 1, 0x80, 0x00)
        val samples = MyoProtocolEMG.decode(stream, 4)!!
        assertEquals(listOf(4294967294L, 1L), samples.map { it.first })
        assertArrayEquals(intArrayOf(258, 65535, 0, 0), samples[0].second)
        assertArrayEquals(intArrayOf(32768, 0, 0, 0), samples[1].second)
        // a cut-off header, or a count over channelSize, keeps the samples read before it
        assertEquals(2, MyoProtocolEMG.decode(stream + bytes(0, 0, 1), 4)!!.size)
        assertEquals(2, MyoProtocolEMG.decode(stream + bytes(0, 0, 0, 2, 5, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5), 4)!!.size)
        assertNull(MyoProtocolEMG.decode(bytes(0x04, 0, 0, 0, 1, 1, 0, 1)))
        assertNull(MyoProtocolEMG.decode(ByteArray(0)))
    }

    @Test
    fun imuDecodesTenSignedThousandthsAndRejectsAShortPacket() {
        val words = (0 until 10).flatMap { if (it == 0) listOf(0x00, 0x00, 0x04, 0xD2) else listOf(0xFF, 0xFF, 0xFF, 0xFF) }
        val packet = bytes(0x04, 0x80, 0x00, 0x00, 0x01, *words.toIntArray())
        val (timestamp, values) = MyoProtocolIMU.decode(packet)!!
        assertEquals(2147483649L, timestamp)
        assertEquals(1.234f, values[0], 1e-6f)
        assertEquals(-0.001f, values[9], 1e-6f)
        assertNull(MyoProtocolIMU.decode(packet.copyOf(44)))
        assertNull(MyoProtocolIMU.decode(bytes(0x03, *IntArray(44))))
    }

    @Test
    fun rmsDecodesItsValuesAndRejectsTooFewBytes() {
        val packet = bytes(0x07, 0xFF, 0x00, 0x00, 0x00, 2, 0x01, 0x02, 0xFF, 0xFF)
        val (timestamp, values) = MyoProtocolRMS.decode(packet)!!
        assertEquals(4278190080L, timestamp)
        assertArrayEquals(intArrayOf(258, 65535), values)
        assertNull(MyoProtocolRMS.decode(bytes(0x07, 0, 0, 0, 0, 3, 0, 1, 0, 2, 0)))
        assertNull(MyoProtocolRMS.decode(bytes(0x07, 0, 0, 0, 0)))
        assertNull(MyoProtocolRMS.decode(bytes(0x03, 0, 0, 0, 0, 1, 0, 1)))
    }
}
