/*
 * Renders one lazy-list row as a detail panel. A click records that entity's name and raises the
 * file-type dialog flag. Both states come from the caller, which reads them afterwards.
 */
package com.zalroza.app.ui.manage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.widget.DetailPanel

internal class ManageScreenItemContent(
    private val viewModel: MainViewModel,
    private val list: List<DetailEntity>,
    private val pendingEntityName: MutableState<String?>,
    private val showFileTypeDialog: MutableState<Boolean>
) {
    /**
     * The index must lie within the list's bounds, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Clicking a panel remembers the entity and opens the file type dialog
        DetailPanel(
            viewModel = viewModel,
            entity = list[index],
            onPanelClicked = { handlePanelClick(pendingEntityName, showFileTypeDialog, list[index]) }
        )
    }
}

internal fun handlePanelClick(
    pendingEntityName: MutableState<String?>,
    showFileTypeDialog: MutableState<Boolean>,
    entity: DetailEntity
) {
    pendingEntityName.value = entity.name
    showFileTypeDialog.value = true
}
