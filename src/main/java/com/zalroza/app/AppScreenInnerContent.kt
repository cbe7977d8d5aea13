/*
 * Draws the main content as a full-size box with a top-to-bottom gradient, which holds a
 * navigation host that maps five routes to their screens. Navigation state lives in the activity's
 * navController, so every screen reached by route shares that one controller, and each screen
 * receives the activity.
 */
package com.zalroza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.zalroza.app.ui.theme.CustomColor

@Composable
fun AppScreenInnerContent(activity: MainActivity, innerPadding: PaddingValues) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        CustomColor.bgColorStart,
                        CustomColor.bgColorEnd
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Padding goes on the host rather than the box, so the gradient still fills the area under
        // the insets.
        NavHost(
            navController = activity.navController,
            startDestination = Link.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            // This is the first screen shown, matching startDestination.
            composable(Link.route) { LinkScreen(activity) }
            composable(Manage.route) { ManageScreen(activity) }
            composable(Lists.route) { ListsScreen(activity) }
            composable(Settings.route) { SettingsScreen(activity) }
            composable(Scanner.route) { ScannerScreen(activity) }
        }
    }
}
