/*
 * Groups three destinations in a fixed order: Link, then Manage, then Lists.
 */
package com.zalroza.app

val allDestinations = listOf(
    Link,
    Manage,
    Lists,
)
