package com.zalroza.app.ui.scanner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.MulticastHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScannerViewModel : ViewModel() {

    /**
     * Holds the latest scan results, replaced as a whole on each scan. It is exposed read-only
     * through scannerItems.
     */
    private val _scannerItems = MutableStateFlow<List<ScannerItem>>(emptyList())
    val scannerItems: StateFlow<List<ScannerItem>> = _scannerItems

    /**
     * True from the start of a scan until its finally block runs.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Each call launches its own coroutine in viewModelScope, so the work is cancelled when the
     * ViewModel is cleared.
     */
    fun startScan(multicastHelper: MulticastHelper?) {
        viewModelScope.launch {
            // The lock is taken before discovery and released in the finally block on every
            // outcome. A null helper skips both steps.
            multicastHelper?.acquireMulticastLock()

            _isLoading.value = true

            try {
                // Background network IO and blocking calls
                val jsonString = withContext(Dispatchers.IO) {
                    // The blocking discovery call runs on the IO dispatcher and returns the
                    // results as a JSON string.
                    Fsvpn.discoverMDNSServices(null, 0L)
                }
                Logger.d("ScannerViewModel", "扫描结果", "scanner")

                // JSON parsing
                val allServices = withContext(Dispatchers.Default) {
                    try {
                        val type = object : TypeToken<List<MDNSService>>() {}.type
                        // A null parse result becomes an empty list. Parse errors are caught here,
                        // so bad JSON yields no items rather than reaching the outer catch.
                        Gson().fromJson<List<MDNSService>>(jsonString, type) ?: emptyList()
                    } catch (e: Exception) {
                        Logger.e("ScannerViewModel", "解析JSON失败", "scanner", e)
                        emptyList()
                    }
                }

                // Map to ScannerItem
                val displayItems = allServices.mapIndexed { index, service ->
                    var cleanName = (service.name ?: "").replace(Regex("\\.[_a-z-]+\\._tcp\\.local\\.?$"), "")
                    // The regex above strips a trailing service suffix, so
                    // "Printer._ipp._tcp.local." becomes "Printer". If nothing is left, the host
                    // is used without ".local", so "pc.local" becomes "pc".
                    if (cleanName.isEmpty()) {
                        cleanName = service.host?.replace(Regex("\\.local\\.?$"), "") ?: "Unknown Device"
                    }

                    val finalName = decodeDeviceName(cleanName)

                    ScannerItem(
                        id = "${service.ip ?: ""}_$index",
                        name = finalName.ifEmpty { "Unknown Device" },
                        ip = service.ip ?: "Unknown IP",
                        type = service.type ?: "",
                        port = service.port,
                        infoFields = service.infoFields
                    )
                }.sortedByDescending { item ->
                    item.type.contains("飞鼠组网") || item.name.contains("飞鼠组网")
                }

                _scannerItems.value = displayItems
            } catch (e: Exception) {
                Logger.e("ScannerViewModel", "扫描失败", "scanner", e)
                // A failure clears the list instead of keeping the previous results.
                _scannerItems.value = emptyList()
            } finally {
                _isLoading.value = false
                multicastHelper?.releaseMulticastLock()
            }
        }
    }
}
