package com.norviza.myodecoder

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.clj.fastble.data.BleDevice
import com.norviza.myodecoder.core.GlobalConfig
import com.norviza.myodecoder.core.Quaternion
import com.norviza.myodecoder.core.timeseries.TimePoint
import com.norviza.myodecoder.core.timeseries.mutableStateTimeSeriesQueueOf
import com.norviza.myodecoder.device.ble.CommonBleService
import com.norviza.myodecoder.device.ble.GattBleDelegate
import com.norviza.myodecoder.device.ble.KEY_DATA
import com.norviza.myodecoder.device.ble.MyoBleFinder
import com.norviza.myodecoder.device.ble.protocols.MyoProtocolEMG
import com.norviza.myodecoder.device.ble.protocols.MyoProtocolIMU
import com.norviza.myodecoder.ui.components.Compass
import com.norviza.myodecoder.ui.components.CompassOption
import com.norviza.myodecoder.ui.components.FinderMenu
import com.norviza.myodecoder.ui.components.Gyroscope
import com.norviza.myodecoder.ui.components.GyroscopeOption
import com.norviza.myodecoder.ui.components.Motion
import com.norviza.myodecoder.ui.components.MotionOption
import com.norviza.myodecoder.ui.components.RTWindow
import com.norviza.myodecoder.ui.components.ZoomScale
import com.norviza.myodecoder.ui.components.ZoomTime
import com.norviza.myodecoder.ui.theme.colorBlack
import com.norviza.myodecoder.ui.theme.colorLightGray
import com.norviza.myodecoder.ui.theme.colorWhite
import kotlinx.coroutines.launch

/**
 * One screen: the finder menu, the EMG waveforms with their zoom bars, and the IMU views.
 */
class MainActivity : ComponentActivity() {
    // The device stamps one EMG sample a millisecond, so the newest windowSize points are the newest windowSize ms;
    // the queue holds the slider's longest window.
    val emg = mutableStateTimeSeriesQueueOf(LONGEST_WINDOW, 16)
    var emgChannels by mutableIntStateOf(0)
    var imu by mutableStateOf<FloatArray?>(null)
    private var battery by mutableStateOf<Int?>(null)
    private var status by mutableStateOf("Tap ↻ to scan")
    private var service by mutableStateOf<CommonBleService?>(null)
    private val devices = mutableStateListOf<Pair<String, BleDevice>>()
    private var finder: MyoBleFinder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION), 0)
        setContent { Screen() }
    }

    @Composable
    private fun Screen() {
        Column(Modifier.fillMaxSize().background(colorBlack).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FinderMenu(battery?.let { "$status  $it%" } ?: status, devices, ::find, ::select, ::unselect, colorLightGray)
            val points = emg.toSubsequence(GlobalConfig.windowSize)
            for (channel in 0 until emgChannels) {
                RTWindow(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp),
                    points.map { it.timestamp to if (it.loss) null else it.data[channel] }, GlobalConfig.rtWindowOption)
            }
            // the zoom bars' buttons fill their height, so each bar gets a fixed one; their icons take the content colour
            CompositionLocalProvider(LocalContentColor provides colorWhite) {
                Box(Modifier.height(48.dp)) { ZoomTime() }
                Box(Modifier.height(48.dp)) { ZoomScale() }
            }
            imu?.let { data ->
                // words 6..9 are the orientation quaternion w, i, j, k
                val q = Quaternion(data[6].toDouble(), data[7].toDouble(), data[8].toDouble(), data[9].toDouble())
                val angles = (q / q.norm()).rotationMatrix().toAngles()
                val roll = Math.toDegrees(angles.x).toFloat()
                val pitch = Math.toDegrees(angles.y).toFloat()
                val yaw = Math.toDegrees(angles.z).toFloat()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Compass(Modifier.size(160.dp), yaw, CompassOption())
                    Gyroscope(Modifier.size(160.dp), Triple(yaw, pitch, roll), GyroscopeOption())
                }
                Box(Modifier.size(300.dp)) { Motion(Modifier.fillMaxSize(), data.toList(), MotionOption()) }
            }
        }
    }

    private fun find(isFinding: MutableState<Boolean>) {
        val finder = MyoBleFinder(false).also { finder = it }
        val started = finder.scan(object : MyoBleFinder.OnFinderUpdate {
            override fun onStart() {
                devices.clear()
                isFinding.value = true
                status = "Scanning…"
            }

            override fun onFound(peripheral: BleDevice) {
                runOnUiThread { devices.add((peripheral.name ?: peripheral.mac) to peripheral) }
            }

            override fun onStop(peripherals: List<BleDevice>) {
                isFinding.value = false
                status = if (peripherals.isEmpty()) "No device found" else "Select a device"
            }
        })
        if (!started) status = "Bluetooth is off"
    }

    private fun select(isFinding: MutableState<Boolean>, expanded: MutableState<Boolean>, isConnected: MutableState<Boolean>,
                       isHighlighted: MutableState<Boolean>, item: Pair<String, BleDevice>) {
        finder?.stop()
        expanded.value = false
        status = "Connecting ${item.first}…"
        val service = CommonBleService(GattBleDelegate(this, item.second.device))
        lifecycleScope.launch {
            if (!service.connect()) {
                isHighlighted.value = false
                status = "${item.first} refused"
                return@launch
            }
            this@MainActivity.service = service
            isConnected.value = true
            status = item.first
            service.observeBatteryLevel { battery = it }
            service.delegate.subscribe(KEY_DATA) { runOnUiThread { onPacket(it) } }
        }
    }

    private fun unselect(isConnected: MutableState<Boolean>) {
        val service = service ?: return
        lifecycleScope.launch {
            service.disconnect()
            this@MainActivity.service = null
            battery = null
            isConnected.value = false
            status = "Disconnected"
        }
    }

    private fun onPacket(packet: ByteArray) {
        MyoProtocolEMG.decode(packet, emg.channelSize)?.takeIf { it.isNotEmpty() }?.let { samples ->
            // the channels carried: the count in the first sample's header
            emgChannels = maxOf(emgChannels, packet[5].toInt() and 0xff)
            for ((timestamp, channels) in samples) {
                // stamps missing since the last sample are lost packets, shown as loss points
                val last = emg.toSubsequence(1).firstOrNull()?.timestamp ?: timestamp
                for (lost in maxOf(last + 1, timestamp - LONGEST_WINDOW) until timestamp) {
                    emg.add(TimePoint(lost, FloatArray(emg.channelSize), loss = true))
                }
                emg.add(TimePoint(timestamp, FloatArray(emg.channelSize) { channels[it].toFloat() }))
            }
        }
        MyoProtocolIMU.decode(packet)?.let { imu = it.second }
    }

    private companion object {
        const val LONGEST_WINDOW = 10_000
    }
}
