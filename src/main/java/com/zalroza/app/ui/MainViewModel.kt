/*
 * Holds the screen state for a Compose UI: visibility, loading, update and auto-connect flags as
 * Compose state, a sorted list of detail entries, a shared-file Uri as a StateFlow, and a counter
 * and enabled flag as LiveData. Every list change goes through customSort, so the exposed list
 * always comes out ordered. The counter can be raised at once or through a debounced path that
 * stops after a number of steps until the immediate path resets it. saveList caches routes and
 * relays in shared preferences and restarts the service through registered callbacks only when
 * either cached value changes.
 */
package com.zalroza.app.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.MemberEntity
import com.zalroza.app.net.OnlineRouteMembers
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.entity.DetailEntity
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    // 控制组件显示状态
    var showComponent by mutableStateOf(true)
    // 是否正在加载
    var isLoading by mutableStateOf(false)
    // 标记是否已经自动连接过
    var hasAutoConnected by mutableStateOf(false)
    // 使用 mutableStateOf 管理列表数据
    private val _list = mutableStateOf(listOf<DetailEntity>())
    // 外部获取的列表
    val list: State<List<DetailEntity>> = _list
    // 添加内部可变的 StateFlow
    private val _sharedFileUri = MutableStateFlow<Uri?>(null)
    // 暴露给外部的 StateFlow
    val sharedFileUri: StateFlow<Uri?> = _sharedFileUri
    /**
     * 当检查更新后，是否有更新
     */
    var hasUpdate by mutableStateOf(false)

    // 计数值
    private val _count = MutableLiveData(0)
    val count: LiveData<Int> = _count

    // 是否允许点击
    private val _isEnabled = MutableLiveData(false)
    val isEnabled: LiveData<Boolean> = _isEnabled
    // 防抖延迟时间
    private val debouncePeriodMillis = 300L
    // 定义一个 Job 用于控制延迟
    private var incrementJob: Job? = null
    // 定义一个计数值，控制点击次数
    private var incrementCountCount = 0

    // 更新 StateFlow 的值
    fun processSharedFile(uri: Uri?) {
        // Resetting to null first makes the value change even when the same Uri is shared twice,
        // since a StateFlow ignores a set equal to its current value.
        if (uri != null) {
            _sharedFileUri.value = null
        }
        _sharedFileUri.value = uri
    }

    fun clearSharedFileUri() {
        _sharedFileUri.value = null
    }

    // 自定义排序函数
    private fun customSort(list: List<DetailEntity>): List<DetailEntity> {
        // False sorts before true, so entries whose status is "online" or "在线" come first.
        return list.sortedWith(compareBy<DetailEntity> { it.status != "online" && it.status != "在线" }
            .thenBy {
                try {
                    it.ip.substring(it.ip.lastIndexOf(".") + 1, it.ip.indexOf("/")).toInt()
                } catch (e: Exception) {
                    // An ip without a slash makes indexOf return -1 and substring throw, so such
                    // entries sort as 0 within their group.
                    0
                }
            })
    }

    // 添加新的列表并排序
    fun setList(newList: List<DetailEntity>) {
        _list.value = customSort(newList)
    }

    // 更新已有的数据或添加新数据
    fun addOrUpdateItem(newItem: DetailEntity) {
        val currentList = _list.value.toMutableList()

        // 查找是否存在相同的项
        val index = currentList.indexOfFirst { it.matches(newItem) }
        // Only the first entry with the same name and ip is replaced, and the result is sorted
        // again.
        if (index >= 0) {
            // 如果存在相同的项，更新它
            currentList[index] = newItem
        } else {
            // 如果不存在，添加新项
            currentList.add(newItem)
        }

        // 更新列表并排序
        _list.value = customSort(currentList)
    }

    // 判断两个数据项是否相同（这里可以根据唯一标识来判断）
    private fun DetailEntity.matches(other: DetailEntity): Boolean {
        return this.name == other.name && this.ip == other.ip
    }

    // 增加 count 值
    fun incrementCount() {
        _count.value = (_count.value ?: 0) + 1
        // Resetting the debounce counter lets incrementCountCount run again after it has hit its
        // limit.
        incrementCountCount = 0
    }

    // 只有在没有点击操作后才增加 count 值
    fun incrementCountCount() {
        // 重新计时，每次调用时取消之前的任务并开始新的延迟任务
        incrementJob?.cancel()
        // The pending job is cancelled before this check, so once 11 debounced increments have
        // landed, each call only drops any pending step until incrementCount resets the counter.
        if (incrementCountCount > 10) return
        // Each call restarts the 300 ms wait, so a burst of calls adds just 1 after the last one.
        incrementJob = viewModelScope.launch {
            // 在延迟结束后才增加计数
            delay(debouncePeriodMillis)
            _count.value = (_count.value ?: 0) + 1 // 只有在延迟后才更新 count
            incrementCountCount++
            Logger.d("MainViewModel", "计数增加", "viewModel")
        }
    }

    // 属性 setter 已占用 setXxx 的 JVM 名称，这些方法另取 JVM 名称
    @JvmName("updateLoading")
    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    @JvmName("updateShowComponent")
    fun setShowComponent(show: Boolean) {
        showComponent = show
    }

    @JvmName("updateHasAutoConnected")
    fun setHasAutoConnected(connected: Boolean) {
        hasAutoConnected = connected
    }

    @JvmName("updateHasUpdate")
    fun setHasUpdate(update: Boolean) {
        hasUpdate = update
    }

    /**
     * 向服务端报告本节点已上线
     */
    suspend fun saveVpnApi() {
        // Failures are logged and swallowed, so callers never see an error from the status report.
        try {
            TestApi.updateStatus()
        } catch (e: Exception) {
            Logger.e("MainViewModel", "上报在线状态失败", "viewModel", e)
        }
    }

    fun toggleEnabled() {
        // A null value counts as false, so the first toggle gives true.
        _isEnabled.value = !(_isEnabled.value ?: false)
    }

    // 添加本地缓存
    fun saveList(
        list: List<MemberEntity>,
        route: List<OnlineRouteMembers.NodeOnlineMembers>,
        relays: List<String>
    ) {

        // Sorting by hash code lets the same routes in a different order serialize to the same
        // JSON, so the string compare below sees no change.
        val cacheMembers = route.sortedBy { it.hashCode() }
        val listString = Gson().toJson(cacheMembers)
        var isChange = false
        if (SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("routeMembers", "")!! != listString) {
            isChange = true
            SharedPreferenceUtil.getInstance().put("routeMembers", listString)
        }
        // Relays are stored with joinToString's ", " separator, so splitting on commas and
        // trimming restores the items; an empty stored string gives an empty list.
        val oldRelays = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString(
            "relays",
            ""
        )!!
            .let { if (it.isEmpty()) emptyList() else it.split(",").map { item -> item.trim() } }.sorted()
        if (oldRelays != relays.sorted()) {
            isChange = true
            SharedPreferenceUtil.getInstance().put("relays", relays.joinToString())
        }
        // 只有网络发生变化才重载服务
        if (isChange) {
            // Every registered callback gets "service_close" at once, then "service_start" 500 ms
            // later on the main thread.
            CommonCallbackHelper.mCommonCallbacks.forEach {
                it.onCommonCallback("service_close",null)
            }
            Handler(Looper.getMainLooper()).postDelayed({
                CommonCallbackHelper.mCommonCallbacks.forEach {
                    it.onCommonCallback("service_start",null)
                }
            },500)
        }
    }

}
