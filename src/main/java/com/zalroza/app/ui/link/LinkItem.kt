/*
 * Draws one row of a lazy list for the history entry at linkIndex in dataList. Tapping the label
 * starts a connection for that entry through linkNetWork. Tapping the trailing icon replaces
 * dataList with whatever delHistLink returns. Both handlers read dataList.value[linkIndex] at tap
 * time, so linkIndex must still be within the current list when either is tapped.
 */
package com.zalroza.app.ui.link

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalroza.app.R
import com.zalroza.app.helper.DeviceUtil
import com.zalroza.app.net.DataEntity
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.theme.CustomColor

/**
 * mainViewModel, context and showPrivacyDialog are only handed on to linkNetWork; this row never
 * reads or sets showPrivacyDialog itself.
 */
@Composable
fun LazyItemScope.LinkItem(linkIndex: Int, dataList: MutableState<List<DataEntity>>, mainViewModel: MainViewModel, context: Context, showPrivacyDialog: MutableState<Boolean>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 8.dp)
            .background(
                CustomColor.secondaryBgColorEnd,
                RoundedCornerShape(8.dp)
            ),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically
    ) {
        // Joins the entry's name and DeviceUtil.name with an underscore, e.g. name "Tokyo" and
        // device name "Pixel" give "Tokyo_Pixel".
        val text =
            dataList.value[linkIndex].name + "_" + DeviceUtil.name

        // Remembered so the clickable keeps one interaction source across recompositions; with
        // indication = null below, taps show no ripple.
        val interactionSource =
            remember { MutableInteractionSource() }
        Text(
            text = text,
            modifier = Modifier
                .padding(start = 16.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // The entry is looked up again when tapped, not captured at composition, so it
                    // matches the list at that moment.
                    linkNetWork(
                        mainViewModel,
                        context,
                        showPrivacyDialog,
                        dataList.value[linkIndex]
                    )
                },
            color = CustomColor.primaryTextColor,
            fontSize = 12.sp
        )

        val deleteInteractionSource =
            remember { MutableInteractionSource() }
        Icon(
            painterResource(R.mipmap.ic_list_del_img),
            contentDescription = "删除链接记录",
            modifier = Modifier
                .size(50.dp)
                .clickable(
                    interactionSource = deleteInteractionSource,
                    indication = null
                ) {
                    // The returned list replaces the whole state value, and the assignment
                    // recomposes every reader of dataList.
                    dataList.value = delHistLink(dataList.value[linkIndex])
                }
        )
    }
}
