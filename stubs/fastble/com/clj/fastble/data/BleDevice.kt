// Stand-in for FastBle's BleDevice (com.clj.fastble), which no registry here serves: a found
// BluetoothDevice with its name and address.
package com.clj.fastble.data

import android.bluetooth.BluetoothDevice

/**
 * No RSSI or scan record, unlike FastBle's.
 */
class BleDevice(val device: BluetoothDevice) {
    val name: String? get() = device.name
    val mac: String get() = device.address
}
