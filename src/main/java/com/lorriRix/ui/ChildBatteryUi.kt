/*
 * Tracks the device's battery level and charging state and draws them as a rounded pill with a
 * battery icon and a percent label. rememberDeviceBatterySnapshot reads the current sticky
 * ACTION_BATTERY_CHANGED intent, then keeps a broadcast receiver registered while it is composed.
 * parseBatterySnapshot turns each intent into a DeviceBatterySnapshot held in Compose state.
 * ChildBatteryPill takes that snapshot, picks a colour with batteryAccentColor and draws the icon
 * through BatteryGlyph.
 */
package com.lorriRix.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorriRix.ui.theme.Coral
import com.lorriRix.ui.theme.Emerald
import com.lorriRix.ui.theme.Gold
import kotlin.math.roundToInt

@Composable
fun rememberDeviceBatterySnapshot(): DeviceBatterySnapshot {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the state survives recomposition. The synchronous first
    // read gives the very first frame a value before the effect below runs.
    val snapshot = remember(context) { mutableStateOf(readDeviceBatterySnapshot(context)) }

    // The receiver stays registered only while this composable is in composition, and onDispose
    // removes it. The effect restarts if the context key changes.
    DisposableEffect(context) {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // Each broadcast replaces the whole snapshot, and writing the state recomposes
                // every reader.
                snapshot.value = parseBatterySnapshot(intent)
            }
        }

        // The sticky battery broadcast is returned on registration and gives the current state.
        val initialIntent = context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // Overwriting here covers any change between the read in remember and registration.
        initialIntent?.let { snapshot.value = parseBatterySnapshot(it) }

        onDispose {
            // Any exception from unregistering is discarded so that disposal cannot crash.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // Reading value here subscribes the caller, so it recomposes on every update.
    return snapshot.value
}

@Composable
fun ChildBatteryPill(
    snapshot: DeviceBatterySnapshot,
    containerColor: Color,
    borderColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val accent = batteryAccentColor(snapshot)

    Surface(
        modifier = modifier.heightIn(min = if (compact) 38.dp else 42.dp),
        shape = RoundedCornerShape(999.dp),
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Row(
                modifier = Modifier.padding(
                    horizontal = if (compact) 10.dp else 12.dp,
                    vertical = 8.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                BatteryGlyph(
                    levelPercent = snapshot.levelPercent,
                    color = accent,
                    modifier = Modifier.size(width = if (compact) 18.dp else 20.dp, height = if (compact) 10.dp else 12.dp),
                )
                // At 15% or below the label takes the accent colour. That is Coral unless the
                // device is charging, when it is Emerald.
                Text(
                    text = "${snapshot.levelPercent}%",
                    color = if (snapshot.levelPercent <= 15) accent else textColor,
                    style = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun BatteryGlyph(
    levelPercent: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // All sizes are fractions of the canvas. For a 20 by 12 canvas: stroke 1.44, body 16.4 by
        // 10.08, bodyTop 0.96, capWidth 3.6, inset 2.016, inner area 12.368 by 6.048, and 50%
        // gives fillWidth 6.184.
        val stroke = size.height * 0.12f
        val bodyWidth = size.width * 0.82f
        val bodyHeight = size.height * 0.84f
        val bodyTop = (size.height - bodyHeight) / 2f
        val capWidth = size.width - bodyWidth
        val cornerRadius = CornerRadius(bodyHeight * 0.22f)
        val inset = stroke * 1.4f
        // Coercion keeps the inner width non-negative and the inner height at least 1 on very
        // small canvases.
        val innerWidth = (bodyWidth - inset * 2f).coerceAtLeast(0f)
        val innerHeight = (bodyHeight - inset * 2f).coerceAtLeast(1f)
        val fillWidth = if (levelPercent <= 0) 0f else innerWidth * (levelPercent.coerceIn(0, 100) / 100f)

        drawRoundRect(
            color = color.copy(alpha = 0.35f),
            topLeft = Offset(0f, bodyTop),
            size = Size(bodyWidth, bodyHeight),
            cornerRadius = cornerRadius,
            style = Stroke(width = stroke),
        )
        // The cap sits just right of the body and is centred vertically, since 0.26 + 0.48 + 0.26
        // of the body height equals 1.
        drawRoundRect(
            color = color.copy(alpha = 0.85f),
            topLeft = Offset(bodyWidth, bodyTop + bodyHeight * 0.26f),
            size = Size(capWidth * 0.72f, bodyHeight * 0.48f),
            cornerRadius = cornerRadius,
        )
        // Nothing is drawn at 0%, which avoids a zero-width rectangle.
        if (fillWidth > 0f) {
            drawRoundRect(
                color = color,
                topLeft = Offset(inset, bodyTop + inset),
                size = Size(fillWidth, innerHeight),
                cornerRadius = CornerRadius(innerHeight * 0.35f),
            )
        }
    }
}

@Composable
private fun batteryAccentColor(snapshot: DeviceBatterySnapshot): Color {
    // Order matters: charging is checked first, so a charging device at 10% shows Emerald rather
    // than Coral.
    return when {
        snapshot.isCharging -> Emerald
        snapshot.levelPercent <= 15 -> Coral
        snapshot.levelPercent <= 35 -> Gold
        else -> Emerald
    }
}

private fun readDeviceBatterySnapshot(context: Context): DeviceBatterySnapshot {
    // Registering a null receiver only returns the current sticky intent and subscribes to
    // nothing. The result may be null, which the parser handles.
    return context.registerReceiver(
        null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED),
    ).let(::parseBatterySnapshot)
}

private fun parseBatterySnapshot(intent: Intent?): DeviceBatterySnapshot {
    // A missing intent gives the snapshot's default values.
    if (intent == null) return DeviceBatterySnapshot()

    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
    // Scale is kept at 1 or more to avoid dividing by zero. For example, level 37 with scale 50
    // gives 74%, and 1 of 3 rounds to 33%. If the extras are missing, the defaults 100/100 give
    // 100%.
    val percent = ((level.toFloat() / scale.toFloat()) * 100f).roundToInt().coerceIn(0, 100)
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    // The device counts as charging if it is on any power source or its status is charging or
    // full. So a full battery on the charger counts as charging.
    val isCharging = plugged ||
        status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL

    return DeviceBatterySnapshot(levelPercent = percent, isCharging = isCharging)
}
