/*
 * Draws a tab row with one tab per entry of allDestinations, each tab an icon above a small label.
 * Whether a tab shows as selected comes from comparing activity.selectedRoute with the
 * destination's route, while activity.selectedTabIndex is only handed to TabRow. Taps on a tab's
 * content go to the handler built by onTabItemClicked for that index and destination.
 */
package com.zalroza.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalroza.app.ui.theme.CustomColor

private class TabRowContent(private val activity: MainActivity) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        // The indicator and divider are empty, so selection is visible only through icon and label
        // colour, inside a fixed 70.dp row.
        TabRow(
            selectedTabIndex = activity.selectedTabIndex,
            modifier = Modifier.height(70.dp),
            containerColor = CustomColor.secondaryBgColorEnd,
            contentColor = CustomColor.primaryTextColor,
            indicator = { },
            divider = { }
        ) {
            // Tabs keep the order of allDestinations, and that position is the index passed to
            // onTabItemClicked and used to pick the icon.
            allDestinations.forEachIndexed { index, destination ->
                val selected = activity.selectedRoute == destination.route
                // onTabSelected() runs during composition to build this handler, and each tab
                // remembers its own interaction source.
                Tab(
                    selected = selected,
                    onClick = onTabSelected(),
                    interactionSource = remember { MutableInteractionSource() }
                ) {
                    // Taps on the icon or label are taken by this inner clickable before the Tab's
                    // own onClick.
                    Column(
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,  // 去掉点击波纹
                            onClick = onTabItemClicked(activity, index, destination)
                        ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The image depends only on position: index 0 always gets
                        // ic_nav_link_selected and every other index ic_console_unselect, so with
                        // three destinations tabs 1 and 2 look the same apart from tint.
                        Icon(
                            painter = painterResource(if (index == 0) R.mipmap.ic_nav_link_selected else R.mipmap.ic_console_unselect),
                            contentDescription = destination.label,
                            modifier = Modifier.size(21.dp),
                            tint = if (activity.selectedRoute == destination.route) CustomColor.primaryTextColor else CustomColor.secondaryTextColor
                        )
                        // The label colour uses the same route comparison as the icon tint.
                        Text(
                            text = destination.label,
                            modifier = Modifier.padding(1.dp),
                            color = if (activity.selectedRoute == destination.route) CustomColor.primaryTextColor else CustomColor.secondaryTextColor,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }

    }

}
