/*
 * Orders members so that those whose status is exactly "online" come before all others.
 */
package com.zalroza.app.net

import kotlin.comparisons.compareValues

class OnlineFirstComparator : Comparator<MemberEntity> {
    override fun compare(first: MemberEntity, second: MemberEntity): Int {
        // Online maps to 0 and any other status to 1, so two members in the same group compare
        // equal.
        return compareValues(if (first.status == "online") 0 else 1, if (second.status == "online") 0 else 1)
    }
}
