package com.milevo.admin.ui.screen

/** 添加账号页的渠道分组：设备授权、表单导入与不可添加三组。 */
internal data class AddAccountPlan(
    val deviceAuth: List<AddChannelEntry>,
    val formImport: List<AddChannelEntry>,
    val blocked: List<AddChannelEntry>,
) {
    /** 三组均为空。 */
    val isEmpty: Boolean get() = deviceAuth.isEmpty() && formImport.isEmpty() && blocked.isEmpty()
}
