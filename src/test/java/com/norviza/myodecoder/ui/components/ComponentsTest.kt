package com.norviza.myodecoder.ui.components

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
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
