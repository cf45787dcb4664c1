package com.norviza.myodecoder

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norviza.myodecoder.device.ble.ArmbandStandIn
import com.norviza.myodecoder.device.ble.KEY_BATTERY
import com.norviza.myodecoder.device.ble.KEY_DATA
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app with the armband stand-in, scans, connects, streams EMG and IMU packets, leaves a screenshot
 * in target/screenshot.png and disconnects, printing what happened.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun scanConnectStreamAndDisconnect() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val armband = ArmbandStandIn("C0:FF:EE:00:00:01", "Armband")
        armband.setValue(KEY_BATTERY, bytes(87))

        rule.onNodeWithContentDescription("finding...").performClick()
        armband.advertise()
        armband.advertise()
        rule.onAllNodesWithText("Armband | C0:FF:EE:00:00:01").assertCountEquals(1)
        println("found: Armband | C0:FF:EE:00:00:01")
        rule.onNodeWithText("Armband | C0:FF:EE:00:00:01").performClick()
        rule.onNodeWithContentDescription("connected").assertExists()
        rule.onNodeWithText("Armband  87%").assertExists()
        println("connected: Armband, battery 87%")

        // EMG: two channels at 100, 101 and 104 ms, so 102 and 103 were lost
        armband.notify(KEY_DATA, bytes(0x03, 0, 0, 0, 100, 2, 0, 3, 0, 5, 0, 0, 0, 101, 2, 0, 4, 0, 6, 0, 0, 0, 104, 2, 0, 2, 0, 7))
        // IMU: gravity along y and z, orientation 90° about z
        val words = listOf(0, 1000, 1000, 0, 0, 0, 707, 0, 0, 707).flatMap { listOf(it shr 24, it shr 16, it shr 8, it) }
        armband.notify(KEY_DATA, bytes(0x04, 0, 0, 0, 105, *words.toIntArray()))
        armband.notify(KEY_DATA, bytes(0x05, 0, 0, 0, 106, 2, 0, 9, 0, 9))
        rule.waitForIdle()
        val activity = rule.activity
        assertEquals(2, activity.emgChannels)
        assertEquals(listOf(false, false, true, true, false), activity.emg.toSubsequence(10).map { it.loss })
        assertEquals(7f, activity.emg.toSubsequence(1).single().data[1])
        rule.onNodeWithText("X: 45.0°", substring = true).assertExists()
        println("EMG points shown: ${activity.emg.size()} on ${activity.emgChannels} channels, 2 lost; IMU: ${activity.imu!!.toList()}")

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")

        rule.onNodeWithContentDescription("connected").performClick()
        rule.onNodeWithContentDescription("finding...").assertExists()
        rule.onNodeWithText("Disconnected").assertExists()
        println("disconnected")
    }
}
