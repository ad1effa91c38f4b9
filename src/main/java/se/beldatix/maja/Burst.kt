/*
 * Plays a short celebration: five coloured circles at random spots, each growing and fading on its
 * own delay while one shared clock runs from 0 to 1.5 over two seconds.
 */
package se.beldatix.maja

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.random.Random

private class Burst(val x: Float, val y: Float, val phase: Float, val color: Color)

/** Firandet vid tre stjärnor: några färgade smällar som växer och bleknar. */
@Composable
fun Celebration() {
    /**
     * The bursts are remembered so their positions and delays stay fixed across redraws. x and y
     * are fractions of the canvas, and phase lies in 0..0.5.
     */
    val bursts = remember {
        listOf(Color(0xFFE53935), Color(0xFFFDD835), Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFF8E24AA))
            .map { Burst(Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * 0.5f, it) }
    }
    val time = remember { Animatable(0f) }
    /**
     * Ending the clock at 1.5 lets a burst with phase 0.5 reach t = 1 and vanish.
     */
    LaunchedEffect(Unit) { time.animateTo(1.5f, tween(2000)) }
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        bursts.forEach { b ->
            // Varje smäll börjar vid sin fas och är borta en sekund senare.
            val t = (time.value - b.phase).coerceIn(0f, 1f)
            // Example: a burst with phase 0.2 at time 0.7 gets t = 0.5, so its radius is a quarter
            // of the shorter side and its alpha is 0.5.
            if (t > 0f) drawCircle(b.color.copy(alpha = 1f - t), size.minDimension / 2 * t, Offset(b.x * size.width, b.y * size.height))
        }
    }
}
