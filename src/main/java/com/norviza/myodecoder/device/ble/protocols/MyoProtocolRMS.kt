package com.norviza.myodecoder.device.ble.protocols

/**
 * Packet: identifier 0x07, a 4-byte big-endian timestamp, count n, then n big-endian 16-bit
 * values. Bytes past those are ignored.
 */
object MyoProtocolRMS {
    /**
     * decode a rms packet
     * @return the first element is a timestamp field, the second element is a list of values corresponding to each channel
     */
    fun decode(stream:ByteArray):Pair<Long, IntArray>? {
        // check identifier
        if (stream.isEmpty() || stream[0].toInt() != 0x07) {
            return null
        }
        // identifier, timestamp and channel count
        if (stream.size < 1 + 4 + 1) {
            return null
        }
        // start index
        var idx = 1
        // decode timestamp
        val timestamp = (stream[idx++].toInt() and 0xff shl 24) or (stream[idx++].toInt() and 0xff shl 16) or (stream[idx++].toInt() and 0xff shl 8) or (stream[idx++].toInt() and 0xff)
        // and the number of channels
        val channelNumber = stream[idx++].toInt() and 0xff
        // check consistency
        if (channelNumber > (stream.size - idx) / 2)
            // Too few bytes for n values rejects the whole packet, e.g. n=3 needs 12 bytes in
            // total.
            return null
        // decode word pairs
        val channels = IntArray(channelNumber){
            (stream[idx++].toInt() and 0xff) shl 8 or (stream[idx++].toInt() and 0xff)
        }
        return Pair(timestamp.toLong() and 0xffffffffL, channels)
    }
}
