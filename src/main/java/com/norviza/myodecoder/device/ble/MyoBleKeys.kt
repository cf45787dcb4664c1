package com.norviza.myodecoder.device.ble

import android.os.ParcelUuid
import java.util.UUID

/**
 * Service UUID shared by the scan filter and the scan rule.
 */
internal val SERVICE_UUID = UUID.fromString("0000ACE0-0000-1000-8000-00805f9b34fb")

/**
 * Standard Battery Service 0x180F, Battery Level 0x2A19.
 */
val KEY_BATTERY = BleDelegateKey(
    ParcelUuid.fromString("0000180F-0000-1000-8000-00805f9b34fb"),
    ParcelUuid.fromString("00002A19-0000-1000-8000-00805f9b34fb")
)

/**
 * The armband's data stream: notifies the EMG (0x03), IMU (0x04) and RMS (0x07) packets.
 */
val KEY_DATA = BleDelegateKey(ParcelUuid(SERVICE_UUID), ParcelUuid.fromString("0000ACE1-0000-1000-8000-00805f9b34fb"))
