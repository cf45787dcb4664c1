/*
 * Wraps a BleDelegate so that connecting also requests an MTU of 502, and lets callers observe the
 * battery level.
 */
package com.norviza.myodecoder.device.ble

/**
 * Demo: 通用BLE服务
 * 带有一些简单配置
 */
open class CommonBleService(
    open val delegate: BleDelegate
){
    suspend fun connect():Boolean {
        if(!delegate.connect())
            return false
        return delegate.mtu(502)
    }
    suspend fun isConnect(): Boolean {
        return delegate.isConnected()
    }
    suspend fun disconnect(): Boolean {
        return delegate.disconnect()
    }
    suspend fun observeBatteryLevel(callback:(Int)->Unit): Boolean {
        // Missing or empty data yields null, so the callback is skipped; otherwise the level is
        // the first byte.
        val decode = { data:ByteArray? ->
            if(data == null || data.isEmpty())
                null
            else
                data[0].toInt()
        }
        // Reading first delivers the current level before any notification arrives.
        val value = delegate.read(KEY_BATTERY)
        decode(value)?.let(callback)
        return delegate.subscribe(KEY_BATTERY){
            decode(it)?.let(callback)
        }
    }
}
