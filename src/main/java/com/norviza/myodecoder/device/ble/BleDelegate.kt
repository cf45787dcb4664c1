/*
 * Declares the suspending operations for one BLE connection, with reads, writes and notification
 * subscriptions each addressed by a service-and-characteristic key.
 */
package com.norviza.myodecoder.device.ble

/**
 * 屏蔽BLE底层区别, 实现BLE协程开漫无止境大门
 */
interface BleDelegate {
    val mac: String
    val name: String

    suspend fun connect():Boolean
    suspend fun isConnected():Boolean
    suspend fun disconnect(): Boolean

    suspend fun rssi(): Int
    suspend fun mtu(mtu:Int):Boolean

    suspend fun read(key: BleDelegateKey): ByteArray?
    suspend fun write(key: BleDelegateKey,data:ByteArray): Boolean

    /**
     * The callback receives each notified payload as raw bytes.
     */
    suspend fun subscribe(key: BleDelegateKey,callback:(ByteArray) -> Unit):Boolean
    suspend fun unsubscribe(key: BleDelegateKey):Boolean
}
