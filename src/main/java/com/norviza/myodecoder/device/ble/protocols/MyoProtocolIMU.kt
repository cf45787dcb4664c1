/*
 * Parses one IMU packet: identifier 0x04, a big-endian unsigned 32-bit timestamp, then ten
 * big-endian signed 32-bit words, each divided by 1000 into a float.
 */
package com.norviza.myodecoder.device.ble.protocols

object MyoProtocolIMU {
    fun decode(stream:ByteArray):Pair<Long, FloatArray>? {
        // check identifier
        if (stream.isEmpty() || stream[0].toInt() != 0x04) {
            return null
        }
        // identifier, timestamp and ten words
        if (stream.size < 1 + 4 + 10 * 4) {
            // Fewer than 45 bytes gives null; any bytes after the 45th are ignored.
            return null
        }
        // start index
        var idx = 1
        // decode timestamp
        val timestamp = (stream[idx++].toInt() and 0xff shl 24) or (stream[idx++].toInt() and 0xff shl 16) or (stream[idx++].toInt() and 0xff shl 8) or (stream[idx++].toInt() and 0xff)
        // decode ten float
        val numbers = FloatArray(10){
            ((stream[idx++].toInt() and 0xff shl 24) or (stream[idx++].toInt() and 0xff shl 16) or (stream[idx++].toInt() and 0xff shl 8) or (stream[idx++].toInt() and 0xff)) / (1000f)
        }
        // Masking keeps a timestamp above 2^31 positive, e.g. 0xFFFFFFFF becomes 4294967295.
        return Pair(timestamp.toLong() and 0xffffffffL, numbers)
    }
}
