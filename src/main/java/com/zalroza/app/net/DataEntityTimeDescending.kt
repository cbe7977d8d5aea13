package com.zalroza.app.net

class DataEntityTimeDescending<T> : Comparator<DataEntity> {
    override fun compare(o1: DataEntity, o2: DataEntity): Int {
        // The operands are swapped so larger time values sort first, giving newest-first order.
        return compareValues(o2.time, o1.time)
    }
}
