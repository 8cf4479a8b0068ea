package com.milevo.admin.ui

/**
 * 员工端列表视觉分级(纯 UI 投影)。
 */
enum class AccountVisualStatus {
    /**
     * Declaration order fixes ordinal values for any ordinal-based use.
     */
    Healthy,
    Cooling,
    Paused,
    Disabled,
}
