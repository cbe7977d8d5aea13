/*
 * Describes a navigable screen by route, composable content, drawable resource id and label.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable

interface NavDestination {
    val route: String
    val screen: @Composable () -> Unit
    val icon: Int
    val label: String
}
