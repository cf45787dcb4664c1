/*
 * Draws a real-time signal trace on a Compose canvas from timestamped samples, where a null value
 * marks a lost packet. RTWindow maps each timestamp linearly onto the padded width and each value,
 * scaled by voltScale and voltRange, onto the padded height around the vertical centre. Gaps
 * between valid points are bridged with a faint line, and lost samples can be shaded as bands.
 * generateMockData builds samples one millisecond apart that alternate between null and a random
 * walk, and RTWindowPreview feeds 1000 of them into RTWindow with default options.
 */
package com.norviza.myodecoder.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norviza.myodecoder.ui.theme.colorLightGray
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.ArrayList
import kotlin.random.Random

@Composable
fun RTWindow(modifier: Modifier, data: List<Pair<Long, Float?>>, options: RTWindowOption) {
    // The four paths are remembered across recompositions and reset at the start of every draw, so
    // the same objects are reused rather than reallocated.
    val path = remember { Path() }
    val lossPath = remember { Path() }
    val xAxis = remember { Path() }
    val yAxis = remember { Path() }
    val voltScale = options.voltScale
    Box(modifier) {
        Canvas(
            modifier = Modifier
                .clip(RoundedCornerShape(options.roundedSize))
                .background(options.backgroundColor)
                .clipToBounds()
                .fillMaxSize()
        ) {
            // Besides needing two points for a line, this guard makes the later data[1] and
            // data[idx-1] lookups in the isolated-point check always in range.
            if (data.size <= 1) { // 最少需要画两个点
                return@Canvas
            }
            val voltMin = 0
            path.reset()
            lossPath.reset()
            xAxis.reset()
            yAxis.reset()

            // 视图中心位于画布高度的一半
            val centerY = size.height / 2

            // 画布最大像素高度
            val maxPixelHeight = size.height - (options.verticalPadding.toPx() * 2)

            // 画布最大像素宽度
            val maxPixelWidth = (size.width - (options.horizontalPadding.toPx() * 2))

            // 时间戳换算的像素距离比值
            // Over the time span plus one unit, so samples one unit apart fill the width as one slot each.
            val timeScale = ((data.last().first - data[0].first + 1) / maxPixelWidth)
            // 左边留白的像素
            val padding = options.horizontalPadding.toPx()

            val lineStyle = if (options.boldLine) 1.2f else 0.5f
            val stroke = Stroke(lineStyle.dp.toPx())

            // Because voltMin is 0 this is the centre line, so the trace starts at the canvas's
            // left edge and its first segment runs from there to the first valid point.
            val baseY = centerY + (voltMin / options.voltRange) * maxPixelHeight / 2f
            path.moveTo(0f, baseY)
            var lastValidIndex = -1
            // Example: timestamps 1000..1009 over a 300 px width give timeScale 10/300, so the
            // sample at 1009 lands at 9 × 30 = 270 px plus the left padding.
            data.forEachIndexed { idx, item ->
                val pixelX = (item.first - data[0].first) / timeScale + padding
                if (item.second != null) {
                    // Example: value 1 with voltScale 1, voltRange 2 and maxPixelHeight 100 gives
                    // centerY + 25, a quarter of the drawable height away from the centre.
                    val voltageY = centerY + ((item.second!! * voltScale.value) / options.voltRange) * maxPixelHeight / 2f
                    // When nulls separate this point from the last valid one, the main path restarts here
                    // and lossPath alone bridges the gap with a 0.2-alpha line. It then restarts at
                    // this point, ready for the next gap.
                    if (lastValidIndex != -1 && idx - lastValidIndex > 1) {
                        path.moveTo(pixelX, voltageY)
                        lossPath.lineTo(pixelX, voltageY)
                        drawPath(lossPath, options.signalColor.copy(alpha = 0.2f), style = stroke)
                        lossPath.reset()
                    } else {
                        path.lineTo(pixelX, voltageY)
                    }
                    lossPath.moveTo(pixelX, voltageY)
                    lastValidIndex = idx
                    // 前后都没有数据的孤立点单独画个圆点
                    if ((idx == 0 && data[1].second == null)
                        || (idx == data.size - 1 && data[idx-1].second == null)
                        || ( idx != 0 && idx != data.size - 1 && (data[idx-1].second == null && data[idx+1].second == null)
                                )
                    ){
                        // Such a point only gets a moveTo and no lineTo on the main path, so
                        // without this 1 dp dot it would not appear.
                        drawCircle(options.signalColor, 1.dp.toPx(), Offset(pixelX, voltageY))
                    }
                } else {
                    // Skipped nulls leave lastValidIndex untouched, so the next valid point still
                    // takes the gap-bridging branch.
                    if (!options.showPacketLoss) {return@forEachIndexed}
                    val lossY = centerY - (maxPixelHeight / 2f)
                    // Each band is the padded width divided by the sample count, for example 300
                    // px over 1000 samples gives 0.3 px. It spans the full padded height from the
                    // top padding and is shifted left by half its width plus 1 dp.
                    val lossWidth = maxPixelWidth / data.size
                    drawRect(
                        options.packetLossColor,
                        topLeft = Offset(pixelX - (lossWidth / 2f) - 1.dp.toPx(), lossY),
                        size = androidx.compose.ui.geometry.Size(lossWidth, maxPixelHeight),
                    )
                }
            }

            // The main trace is drawn once, after the loop, so it sits on top of the loss bands
            // and faint bridges.
            drawPath(path, options.signalColor, style = stroke)

            // 画 X 轴
            xAxis.reset()
            if (options.showXAxis) {
                // Ticks are capped at the sample count and start at the left padding, spaced width
                // / tickCount apart. For example, 5 ticks over 300 px land at 0, 60, …, 240 px,
                // leaving no tick at the right end.
                val tickCount = if (data.size > options.tickCount) options.tickCount else data.size
                xAxis.moveTo(options.horizontalPadding.toPx(), centerY)
                xAxis.lineTo(size.width - options.horizontalPadding.toPx(), centerY)
                drawPath(xAxis, colorLightGray, style = Stroke(0.5f.dp.toPx()))
                val tickSpace = maxPixelWidth / tickCount
                for (i in 0 until tickCount) {
                    val pixelX = options.horizontalPadding.toPx() + (i * tickSpace)
                    val startOffset = Offset(pixelX, centerY - 2.dp.toPx())
                    val endOffset = Offset(pixelX, centerY + 2.dp.toPx())
                    drawLine(colorLightGray, startOffset, endOffset, strokeWidth = 0.5f.dp.toPx())
                }
            }

            // 画 Y 轴
            if (options.showYAxis) {
                yAxis.reset()
                yAxis.moveTo(options.horizontalPadding.toPx(), options.verticalPadding.toPx())
                yAxis.lineTo(options.horizontalPadding.toPx(), size.height - options.verticalPadding.toPx())
                drawPath(yAxis, colorLightGray, style = Stroke(0.5f.dp.toPx()))
            }
        }
    }
}

fun generateMockData(length: Int): List<Pair<Long, Float?>> {
    val currentMills = LocalDateTime.now().toInstant(ZoneOffset.UTC ).toEpochMilli()
    val result = ArrayList<Pair<Long, Float?>>()
    var value = 0f
    for(index in 0 until length) {
        value += Random.nextDouble(-1.0, 1.0).toFloat()
        // Kotlin's % keeps the sign of the dividend, so the walk stays strictly between -10 and
        // 10.
        value %= 10
        // Even indices are null, so every valid sample has null neighbours. Each one is therefore
        // drawn as a dot and joined to the previous valid sample by the faint bridge line.
        if ((index % 2) == 0) {
            result.add(Pair(index + currentMills, null))
        } else {
            result.add(Pair(index + currentMills, value))
        }
    }
    return result
}

@Preview
@Composable
fun RTWindowPreview() {
    var previewData by remember {
        mutableStateOf(generateMockData(1000))
    }
    Box(Modifier.size(width = 360.dp, height = 200.dp)) {
        RTWindow(
            Modifier.fillMaxSize(),
            previewData,
            RTWindowOption()
        )
    }
}
