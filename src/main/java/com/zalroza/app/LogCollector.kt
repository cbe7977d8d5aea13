/*
 * Flow collector that appends each emitted string to a snapshot list, so Compose readers of that
 * list recompose with every new log line.
 */
package com.zalroza.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

class LogCollector(private val logs: SnapshotStateList<String>) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        logs.add(value)
    }

}
