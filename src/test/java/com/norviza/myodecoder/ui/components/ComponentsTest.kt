package com.norviza.myodecoder.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import com.norviza.myodecoder.MainActivity
import com.norviza.myodecoder.core.GlobalConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComponentsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun previewsRender() {
        for (preview in listOf<@androidx.compose.runtime.Composable () -> Unit>(
            { CompassPreview() }, { GyroscopePreview() }, { MotionPreview() }, { RTWindowPreview() })) {
            rule.activity.setContent(content = preview)
            rule.onRoot().assertExists()
        }
    }

    private fun render(content: @Composable () -> Unit): Bitmap {
        rule.activity.setContent(content = content)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    // the brightest signal blue in a region, the grey axes left out
    private fun Bitmap.signal(xs: IntRange, ys: IntRange) =
        xs.flatMap { x -> ys.map { y -> getPixel(x, y) } }.filter { android.graphics.Color.red(it) < 40 }.maxOfOrNull { android.graphics.Color.blue(it) } ?: 0

    @Test
    fun waveformSpansItsTimeAndBridgesLossFaintly() {
        val options = RTWindowOption(boldLine = true, showPacketLoss = false)
        // samples a second apart: the last one reaches the bottom at the right, not far beyond the plot
        val spread = render { RTWindow(Modifier.fillMaxSize(), listOf(0L to 0f, 1000L to 10f), options) }
        assertTrue(spread.signal(0 until spread.width, spread.height * 3 / 4 until spread.height) > 100)
        // a gap after the first sample is bridged only by the faint loss line
        val gap = render { RTWindow(Modifier.fillMaxSize(), listOf(0L to 5f) + (1L..8L).map { it to null } + (9L to 5f), options) }
        assertTrue(gap.signal(gap.width / 3 until gap.width * 2 / 3, gap.height / 2 + 8 until gap.height) in 1..80)
    }

    @Test
    fun motionFillsItsModifierWithItsBackground() {
        val motion = render { Motion(Modifier.fillMaxSize(), List(9) { 0.1f }, MotionOption(backgroundColor = Color.Red)) }
        assertEquals(android.graphics.Color.RED, motion.getPixel(motion.width - 5, motion.height - 5))
    }

    @Test
    fun slidersAndResetButtonsSetTheWindowAndAmplitude() {
        rule.activity.setContent { Column { Box(Modifier.height(48.dp)) { ZoomTime() }; Box(Modifier.height(48.dp)) { ZoomScale() } } }
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        val resets = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        assertEquals(5000, GlobalConfig.windowSize)
        assertEquals(4f, GlobalConfig.rtWindowOption.voltScale.value)
        rule.onNodeWithText("5.000s").assertExists()
        resets[0].performClick()
        resets[1].performClick()
        assertEquals(2000, GlobalConfig.windowSize)
        assertEquals(1f, GlobalConfig.rtWindowOption.voltScale.value)
        rule.onNodeWithText("×1.000").assertExists()
    }
}
