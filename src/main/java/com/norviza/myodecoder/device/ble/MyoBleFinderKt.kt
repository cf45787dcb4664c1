package com.norviza.myodecoder.device.ble

import java.util.UUID

/**
 * Service UUID shared by the scan filter and the scan rule.
 */
internal val SERVICE_UUID = UUID.fromString("0000ACE0-0000-1000-8000-00805f9b34fb")
