/*
 * Gives the current local time as a compact timestamp string.
 */
package com.norviza.myodecoder.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Each read takes the clock anew in the system zone; the 17-digit result sorts in time order for
 * strings made in one zone.
 */
object TimeConvertor {
        /**
         * 获取当前时间，格式为 yyyyMMddHHmmssSSS
         */
        val time: String
                get() = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(System.currentTimeMillis()),
                        ZoneId.systemDefault()
                ).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"))

}
