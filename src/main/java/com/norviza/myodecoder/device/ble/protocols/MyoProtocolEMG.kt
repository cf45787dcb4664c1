package com.norviza.myodecoder.device.ble.protocols

/**
 * Stream layout: identifier 0x03, then packets of a 4-byte big-endian timestamp, a 1-byte count n
 * and n big-endian 16-bit values.
 */
object MyoProtocolEMG {

    /**
     * decode a emg stream
     * @param channelSize emg channel number
     * @return a list of samples, the first element is a timestamp, the second element is a list of independent channels
     */
    fun decode(stream:ByteArray, channelSize: Int = 16):List<Pair<Long, IntArray>>? {
       // check identifier
        if (stream.isEmpty() || stream[0].toInt() != 0x03) {
            return null
        }
        // decode packets
        var idx = 1
        val samples = mutableListOf<Pair<Long, IntArray>>()
        while (idx < stream.size) {
            // a packet header holds a timestamp and a channel count
            if (stream.size - idx < 5) {
                // A cut-off tail ends decoding but keeps the packets already read, so null means
                // only an empty stream or wrong identifier.
                return samples.toList()
            }
            // timestamp inside packet
            val timestamp = (stream[idx++].toInt() and 0xff shl 24) or (stream[idx++].toInt() and 0xff shl 16) or (stream[idx++].toInt() and 0xff shl 8) or (stream[idx++].toInt() and 0xff)
            // and the number of channels
            val channelNumber = stream[idx++].toInt() and 0xff
            // check header
            if(channelNumber > 128 || channelNumber > channelSize || channelNumber > (stream.size - idx) / 2){
                // Rejects counts over 128 or channelSize, or needing more than the remaining bytes
                // at 2 bytes each.
                return samples.toList()
            }
            // Every sample has channelSize entries; channels past n stay 0, e.g. n=2 of 16 leaves
            // 14 zeros.
            val channels = IntArray(channelSize)
            repeat(channelNumber) {
                channels[it] = (stream[idx++].toInt() and 0xff shl 8) or (stream[idx++].toInt() and 0xff)
            }
            repeat(channelSize - channelNumber){
                channels[channelNumber + it] = 0
            }
            // push into samples, timestamp read as unsigned
            samples.add(Pair(timestamp.toLong() and 0xffffffffL, channels))
        }
        return samples.toList()
    }


}
