// Stand-in for the armband, a device that can't be had here: it plays the peripheral through Robolectric's
// Bluetooth shadows (on the test class path only). It advertises SERVICE_UUID to the scans whose filters let it
// through, accepts or refuses a GATT connection, offers the Battery Level and data characteristics, answers reads
// with the values its caller set, and notifies what its caller gives it once the client has turned notifications on.
package com.norviza.myodecoder.device.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

class ArmbandStandIn(val address: String, val name: String) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    var refuseConnection = false
    private var gatt: BluetoothGatt? = null
    private val characteristics = listOf(KEY_BATTERY, KEY_DATA).associateWith { key ->
        BluetoothGattCharacteristic(key.characteristic.uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(GattBleDelegate.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
    }

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            this.gatt = gatt
            val shadow = shadowOf(gatt)
            for ((key, characteristic) in characteristics) {
                val service = BluetoothGattService(key.service.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                service.addCharacteristic(characteristic)
                shadow.addDiscoverableService(service)
                shadow.allowCharacteristicNotification(characteristic)
            }
            if (refuseConnection) shadow.gattCallback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED)
            else shadow.notifyConnection(address)
        }
    }

    /**
     * One advertisement (flags, the 16-bit service UUID and the complete name) to each scan whose filters pass it.
     */
    fun advertise() {
        val uuid = SERVICE_UUID.mostSignificantBits.ushr(32).toInt()
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, uuid.toByte(), (uuid shr 8).toByte(), (name.length + 1).toByte(), 0x09) +
            name.toByteArray()
        // Signal strength is always -50 and the timestamp is the moment of the call, whereas a
        // real armband's readings vary with distance and time.
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos())
        for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
            // Each match is reported as CALLBACK_TYPE_ALL_MATCHES whatever callback type the
            // scan's settings ask for, unlike Android, which honours first-match and match-lost
            // settings.
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /**
     * The value a read of key answers with.
     */
    fun setValue(key: BleDelegateKey, value: ByteArray) {
        characteristics.getValue(key).setValue(value)
    }

    /**
     * Notifies value on key when the client has turned its notifications on; returns whether it was sent.
     */
    fun notify(key: BleDelegateKey, value: ByteArray): Boolean {
        val gatt = gatt ?: return false
        val characteristic = characteristics.getValue(key)
        val config = characteristic.getDescriptor(GattBleDelegate.CLIENT_CONFIG).value
        if (!config.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return false
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
        return true
    }

    private companion object {
        const val GATT_ERROR = 133
    }
}
