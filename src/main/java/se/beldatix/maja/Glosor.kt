package se.beldatix.maja

import androidx.compose.runtime.Composable

@Composable
fun Glosor(store: Store) {}
