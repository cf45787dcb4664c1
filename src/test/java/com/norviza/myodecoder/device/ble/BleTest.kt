package com.norviza.myodecoder.device.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.clj.fastble.data.BleDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var armband: ArmbandStandIn

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        armband = ArmbandStandIn("C0:FF:EE:00:00:01", "Armband")
    }

    private class Updates : MyoBleFinder.OnFinderUpdate {
        var started = false
        val found = mutableListOf<String>()
        var stopped: List<String>? = null
        var stops = 0
        override fun onStart() { started = true }
        override fun onFound(peripheral: BleDevice) { found += peripheral.mac }
        override fun onStop(peripherals: List<BleDevice>) { stopped = peripherals.map { it.mac }; stops++ }
    }

    private fun connected() = CommonBleService(GattBleDelegate(context, armband.device)).also { runBlocking { assertTrue(it.connect()) } }

    @Test
    fun scanFindsAnAdvertisingDeviceOnceAndReportsItAtStop() {
        val updates = Updates()
        val finder = MyoBleFinder(false)
        assertTrue(finder.scan(updates))
        armband.advertise()
        armband.advertise()
        assertTrue(updates.started)
        assertEquals(listOf(armband.address), updates.found)
        assertTrue(finder.stop())
        assertEquals(listOf(armband.address), updates.stopped)
        // the stopped scan's timeout does not report a second time
        Thread.sleep(finder.TIMEOUT + 500L)
        assertEquals(1, updates.stops)
    }

    @Test
    fun scanWithoutBluetoothReturnsFalse() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
            setState(BluetoothAdapter.STATE_OFF)
            setBleScanAlwaysAvailable(false)
        }
        assertFalse(MyoBleFinder(false).scan(Updates()))
    }

    @Test
    fun connectSetsTheMtuRefusedConnectFailsDisconnectEnds() = runBlocking {
        val service = connected()
        assertTrue(service.isConnect())
        assertTrue(service.disconnect())
        assertFalse(service.isConnect())
        armband.refuseConnection = true
        val refused = CommonBleService(GattBleDelegate(context, armband.device))
        assertFalse(refused.connect())
        assertFalse(refused.isConnect())
    }

    @Test
    fun batteryLevelIsReadThenNotifiedSkippingEmptyValues() = runBlocking {
        armband.setValue(KEY_BATTERY, byteArrayOf(87))
        val service = connected()
        val levels = mutableListOf<Int>()
        assertTrue(service.observeBatteryLevel { levels += it })
        assertTrue(armband.notify(KEY_BATTERY, byteArrayOf()))
        assertTrue(armband.notify(KEY_BATTERY, byteArrayOf(86)))
        assertEquals(listOf(87, 86), levels)
    }

    @Test
    fun dataPacketsReachTheSubscriberAsSent() = runBlocking {
        val service = connected()
        val received = mutableListOf<ByteArray>()
        assertFalse(armband.notify(KEY_DATA, byteArrayOf(1)))
        assertTrue(service.delegate.subscribe(KEY_DATA) { received += it })
        val packet = byteArrayOf(0x07, 0, 0, 0, 1, 1, 0, 42)
        assertTrue(armband.notify(KEY_DATA, packet))
        assertArrayEquals(packet, received.single())
    }
}
