/*
 * Supplies the current time in milliseconds through a single swappable function.
 */
package com.milevo.admin.data.authflow

/**
 * 时钟接口（便于测试注入固定时间）
 */
fun interface AuthClock {
    /** 毫秒时间戳 */
    fun nowMs(): Long

    /**
     * The lambda names java.lang.System in full because a bare System here would resolve to this
     * property.
     */
    companion object {
        /** 系统时钟实现 */
        val System: AuthClock = AuthClock { java.lang.System.currentTimeMillis() }
    }
}
