/*
 * Holds device details that the app reports. The display name and MAC address are cached in the
 * object, while the version and battery-optimization queries read the system on each call.
 * initDeviceCache refreshes both cached values; until it runs, name is the model string and
 * getMacAddress reads the address on first use.
 */
package com.zalroza.app.helper

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.net.NetworkInterface

/**
 * 设备信息。名称与 MAC 在同意隐私政策后由 initDeviceCache 读取并缓存。
 */
object DeviceUtil {
    var name: String = Build.MODEL

    /**
     * Uses the os.arch property, or the first supported ABI if that property is absent, or
     * otherwise an empty string.
     */
    val kernelArchitecture: String = System.getProperty("os.arch") ?: Build.SUPPORTED_ABIS.firstOrNull().orEmpty()

    private var macAddress: String? = null

    fun initDeviceCache(context: Context) {
        name = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
        macAddress = readMacAddress()
        Logger.d("DeviceUtil", "设备信息已缓存", "helper")
    }

    fun getAppVersion(context: Context): String =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toString()

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    fun getMacAddress(): String = macAddress ?: readMacAddress().also { macAddress = it }

    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Picks the first non-loopback interface with a six-byte hardware address and formats each
     * byte as two lowercase hex digits, so 10 becomes 0a; if nothing matches or anything throws,
     * the fixed fallback string is returned.
     */
    private fun readMacAddress(): String = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .firstOrNull { it.hardwareAddress?.size == 6 && !it.isLoopback }
            ?.hardwareAddress?.joinToString(":") { "%02x".format(it) }
            ?: "02:00:00:00:00:00"
    } catch (e: Exception) {
        "02:00:00:00:00:00"
    }
}
