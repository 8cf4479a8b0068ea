package com.milevo.admin.ui.screen

/** 更新页主按钮的动作（由 [primaryAction] 按状态给出）。 */
enum class UpdateAction { CHECK, RETRY, DOWNLOAD, CANCEL, INSTALL }
