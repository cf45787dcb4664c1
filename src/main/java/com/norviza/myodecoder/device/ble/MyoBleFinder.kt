/*
 * Scans over Bluetooth LE for devices advertising the armband service UUID and reports each new
 * address once through an OnFinderUpdate listener. scan() stores the listener, ends any earlier
 * scan and its timer, clears the found set, then starts a low-latency filtered scan and a
 * coroutine that stops it after TIMEOUT milliseconds. stop() or a batch result ends it early, and
 * each path hands the listener the devices found so far through onStop. The constructor also sets
 * FastBle's scan rule with the same service UUID and the autoConnect flag.
 */
package com.norviza.myodecoder.device.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class MyoBleFinder (
    autoConnect:Boolean
){
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val scanner = adapter?.bluetoothLeScanner
    // written on the scan callback's thread and read by the timeout on an IO thread
    private val devices = ConcurrentHashMap<String,BleDevice?>()
    val TIMEOUT = 12000 // 12s
    private var callback:OnFinderUpdate ?= null
    private var debug = false
    // the callback passed to startScan, needed to stop that same scan
    private var scanCallback: ScanCallback? = null
    // the scan's timeout timer, cancelled by stop() and by the next scan() so it cannot end a later scan
    private var timer: Job? = null
    init {
        BleManager.getInstance().initScanRule(
            BleScanRuleConfig.Builder()
                .setServiceUuids(arrayOf(SERVICE_UUID))
                .setAutoConnect(autoConnect)
                .build()
        )
    }
    fun isBluetoothEnabled():Boolean { return adapter != null && adapter.isEnabled }
    fun enableDebug(debug:Boolean) { this.debug = debug }

    /**
     * Returns false without scanning when no LE scanner exists; the listener is still stored, so a
     * later stop() reports to it.
     */
    fun scan(callback: OnFinderUpdate):Boolean {
        this.callback = callback
        if(scanner == null)
            return false
        // a scan still running is ended first, so it cannot run on unstoppable
        timer?.cancel()
        this.scanCallback?.let { scanner.stopScan(it) }

        // TIMEOUT
        val job = CoroutineScope(Dispatchers.IO).launch {
            var timeout = TIMEOUT
            // Counts down in one-second steps, so 12000 gives twelve delays; a cancelled job
            // leaves through delay and never reaches the onStop below.
            while (isActive && timeout > 0){
                timeout -= 1000
                delay(1000L)
            }
            if(timeout <= 0){
                scanCallback?.let { scanner.stopScan(it) }
                callback.onStop(devices.mapNotNull { it.value })
            }
        }
        timer = job

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        val filters = arrayListOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        )
        // Cleared before the new scan starts so that onStop lists only this scan's devices.
        devices.clear()
        callback.onStart()
        val scanCallback = object : ScanCallback(){
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                // Batch results cancel the timeout and report the devices collected so far.
                job.cancel()
                callback.onStop(devices.mapNotNull { it.value })
            }
            override fun onScanFailed(errorCode: Int) {}
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val device = result?.device ?: return
                val peripheral = BleDevice(device)
                // Keyed by MAC address, so repeated advertisements from one device trigger onFound
                // only once per scan.
                if(devices[device.address] == null){
                    devices[device.address] = peripheral
                    if(debug)
                        println("Scan Found: ${device.name} | ${device.address}")
                    callback.onFound(peripheral)
                }
            }
        }
        this.scanCallback = scanCallback
        scanner.startScan(filters,settings,scanCallback)
        return true
    }
    fun stop():Boolean {
        timer?.cancel()
        scanCallback?.let { scanner?.stopScan(it) }
        scanCallback = null
        // Reports to the stored listener, which is then dropped, so a further stop() reports
        // nothing.
        callback?.onStop(devices.mapNotNull { it.value })
        callback = null
        return true
    }
    interface OnFinderUpdate {
        fun onStart()
        fun onFound(peripheral: BleDevice)
        fun onStop(peripherals:List<BleDevice>)
    }
}
