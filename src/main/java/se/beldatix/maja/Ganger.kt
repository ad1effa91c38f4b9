package se.beldatix.maja

import androidx.compose.runtime.Composable

@Composable
fun Ganger(store: Store) {}
