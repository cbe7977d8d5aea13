/*
 * Gates privacy-sensitive work on a consent flag kept in shared preferences: an action runs at
 * once when the flag is set, otherwise it is kept as the single pending action. agree() only
 * stores the flag. The pending action runs when executePendingAction or executePendingActionOnMain
 * is called, and it is cleared only after it finishes.
 */
package com.zalroza.app.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 隐私开关门禁系统
 * 用于控制隐私敏感操作的执行
 */
object PrivacyGate {

    private const val TAG = "PrivacyGate"
    private const val MODULE = "helper"

    // SharedPreferences键名
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"

    // 待执行的隐私敏感操作
    private var pendingAction: (suspend () -> Unit)? = null

    /**
     * 检查用户是否已同意隐私政策
     */
    fun isAgreed(): Boolean {
        return SharedPreferenceUtil.getInstance().sharedPreferencesInstance
            .getBoolean(KEY_PRIVACY_AGREED, false)
    }

    /**
     * 设置用户已同意隐私政策
     */
    fun agree() {
        SharedPreferenceUtil.getInstance().put(KEY_PRIVACY_AGREED, true)
        Logger.d(TAG, "用户已同意隐私政策", MODULE)
    }

    /**
     * 检查并执行操作
     * @param action 隐私敏感操作
     * @return true 如果操作被执行，false 如果操作被保存等待同意
     */
    fun checkAndExecute(action: () -> Unit): Boolean {
        return if (isAgreed()) {
            // 已同意，直接执行
            action()
            true
        } else {
            // 未同意，保存操作等待同意后执行
            pendingAction = { action() }
            Logger.d(TAG, "用户未同意隐私政策，保存待执行操作", MODULE)
            false
        }
    }

    /**
     * 检查并执行操作（协程版本）
     * @param action 隐私敏感操作
     * @return true 如果操作被执行，false 如果操作被保存等待同意
     */
    suspend fun checkAndExecuteSuspend(action: suspend () -> Unit): Boolean {
        return if (isAgreed()) {
            // 已同意，直接执行
            action()
            true
        } else {
            // 未同意，保存操作等待同意后执行
            pendingAction = action
            Logger.d(TAG, "用户未同意隐私政策，保存待执行操作", MODULE)
            false
        }
    }

    /**
     * 保存待执行的隐私敏感操作，同意后执行
     */
    fun savePendingAction(action: suspend () -> Unit) {
        pendingAction = action
        Logger.d(TAG, "保存待执行操作", MODULE)
    }

    /**
     * 执行待定的隐私敏感操作
     * 用户同意隐私政策后调用
     */
    suspend fun executePendingAction() {
        pendingAction?.let { action ->
            Logger.d(TAG, "执行待定的隐私敏感操作", MODULE)
            action()
            // Cleared only after the action returns, so if it throws, the action stays pending and
            // a later call runs it again.
            pendingAction = null
        }
    }

    /**
     * 执行待定的隐私敏感操作（在主线程）
     */
    fun executePendingActionOnMain() {
        // Launches in a new scope on the main dispatcher and returns at once, before the action
        // has run.
        CoroutineScope(Dispatchers.Main).launch {
            executePendingAction()
        }
    }

    /**
     * 清除待执行的操作
     */
    fun clearPendingAction() {
        pendingAction = null
        Logger.d(TAG, "清除待执行操作", MODULE)
    }
}
