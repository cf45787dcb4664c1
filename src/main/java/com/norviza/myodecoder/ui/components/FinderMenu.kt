/*
 * Shows a tappable header for finding Bluetooth LE devices, with a dropdown of the found devices
 * under it. FinderMenu keeps its menu, scanning and connection flags as remembered Compose state
 * and hands those MutableState objects to the caller's callbacks, which flip them to drive the UI.
 * A tap on the refresh icon calls onFinding. The icon spins while isFinding is true. Picking a row
 * goes through selectDevice to onSelected. Once isConnected is true, the refresh icon becomes a
 * Bluetooth icon whose tap calls onUnselected.
 */
package com.norviza.myodecoder.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.clj.fastble.data.BleDevice
import com.norviza.myodecoder.R
import com.norviza.myodecoder.ui.theme.colorBlack
import com.norviza.myodecoder.ui.theme.colorLightGray
import com.norviza.myodecoder.ui.theme.colorTransparent

@Composable
fun FinderMenu(value: String, items: List<Pair<String, BleDevice>>, onFinding: (MutableState<Boolean>) -> Unit,
               onSelected: (MutableState<Boolean>, MutableState<Boolean>, MutableState<Boolean>, MutableState<Boolean>, Pair<String, BleDevice>) -> Unit, onUnselected: (MutableState<Boolean>) -> Unit, backgroundColor: Color) {
    // This is only a request to open the menu; the menu actually shows only when items is also
    // non-empty.
    val expanded = remember { mutableStateOf(false) }
    val isFinding = remember { mutableStateOf(false) }
    // Nothing in this function sets this flag; it changes only through the state object given to
    // onSelected or onUnselected.
    val isConnected = remember { mutableStateOf(false) }
    // Spins the refresh icon while a scan is running
    val degree = if (isFinding.value) {
        val transition = rememberInfiniteTransition(label = "transition")
        // The icon makes one linear turn from 0 to 360 degrees every 1000 ms, restarting from 0
        // each time.
        transition.animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1000, easing = LinearEasing)
            ),
            label = "rotation"
        )
    } else {
        remember { mutableStateOf(0f) }
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(0.9f).clip(RoundedCornerShape(4.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(40.dp).background(backgroundColor),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.height(40.dp).fillMaxWidth(0.9f).clickable {
                        // Header taps do nothing while connected. With no items the tap only sets
                        // the request to true, so the menu appears as soon as a scan fills items.
                        if (!isConnected.value) {
                            if (items.isNotEmpty()) {
                                expanded.value = !expanded.value
                            } else {
                                expanded.value = true
                            }
                        }
                    },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(value, fontSize = 16.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (!isConnected.value) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "finding...",
                        modifier = Modifier.fillMaxSize().rotate(degree.value).clickable(
                            interactionSource = remember {
                                MutableInteractionSource()
                            },
                            indication = null
                        ) {
                            // A tap while no scan is running first closes any open menu before a
                            // new scan is asked for.
                            if (!isFinding.value) {
                                if (expanded.value) {
                                    expanded.value = false
                                }
                            }
                            if (!isFinding.value && !isConnected.value) {
                                // onFinding gets the isFinding state so it can mark the scan as
                                // started. If it does so before returning, the menu is asked to
                                // open right away.
                                onFinding(isFinding)
                                if (isFinding.value) {
                                    expanded.value = true
                                }
                            }
                            // Whatever the branches above did, every tap ends with an open
                            // request, so the list shows whenever it has items.
                            expanded.value = true
                        },
                        tint = colorBlack
                    )
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.bt),
                        contentDescription = "connected",
                        modifier = Modifier.fillMaxSize().clickable(
                            interactionSource = remember {
                                MutableInteractionSource()
                            },
                            indication = null
                        ) {
                            // onUnselected gets isConnected so it can clear it, which brings back
                            // the refresh icon and re-enables header taps.
                            onUnselected(isConnected)
                        }
                    )
                }
            }
            DropdownMenu(
                expanded = expanded.value && items.isNotEmpty(),
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.fillMaxWidth(0.9f)
            ) {
                // One flag is shared by every row of this menu and is set by whichever row is
                // picked.
                val selectedItem = remember {
                    mutableStateOf(false)
                }
                items.forEach { item ->
                    val isHighlighted = remember {
                        mutableStateOf(false)
                    }
                    // onSelected receives isFinding, expanded and isConnected, so it can stop the
                    // scan, close the menu and mark the connection.
                    DropdownMenuItem(
                        text = { deviceText(item.second) },
                        onClick = { selectDevice(selectedItem, isHighlighted, onSelected, isFinding, expanded, isConnected, item) },
                        modifier = Modifier.height(32.dp).background(
                            if (isHighlighted.value) {
                                colorLightGray
                            } else {
                                colorTransparent
                            }
                        )
                    )
                }
            }
        }
    }
}

/**
 * A dropdown item's text: the device's name and address.
 */
@Composable
fun deviceText(device: BleDevice) {
    // A device with no name shows "?" before the separator, followed by its MAC address.
    Text("${device.name ?: "?"} | ${device.mac}", fontSize = 14.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Marks the chosen item, then hands the finder's states, the item's highlight and the item to onSelected.
 */
fun selectDevice(selectedItem: MutableState<Boolean>, isHighlighted: MutableState<Boolean>,
                 onSelected: (MutableState<Boolean>, MutableState<Boolean>, MutableState<Boolean>, MutableState<Boolean>, Pair<String, BleDevice>) -> Unit,
                 isFinding: MutableState<Boolean>, expanded: MutableState<Boolean>, isConnected: MutableState<Boolean>, item: Pair<String, BleDevice>) {
    // Both flags are set before the callback runs, so onSelected sees the row already marked. Note
    // the callback's argument order, isFinding, expanded, isConnected, isHighlighted, differs from
    // this function's parameter order.
    selectedItem.value = true
    isHighlighted.value = true
    onSelected(isFinding, expanded, isConnected, isHighlighted, item)
}
