package com.norviza.myodecoder.device.ble

import android.os.ParcelUuid

/**
 * BLE通信索引, 通过Service + Characteristic 匹配
 */
data class BleDelegateKey(
    val service:ParcelUuid,
    val characteristic: ParcelUuid
)
