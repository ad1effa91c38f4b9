package se.beldatix.maja

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only code in this file can create or read bursts.
 */
private class Burst(val x: Float, val y: Float, val phase: Float, val color: Color)
