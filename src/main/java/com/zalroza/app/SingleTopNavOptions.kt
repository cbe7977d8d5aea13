/*
 * Shared navigation options that stop a destination already at the top of the back stack from
 * being pushed again.
 */
package com.zalroza.app

import androidx.navigation.NavOptionsBuilder

object SingleTopNavOptions : (NavOptionsBuilder) -> Unit {

    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
