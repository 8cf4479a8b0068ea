package com.milevo.admin.ui.screen

/** 不可添加渠道的阻塞类别。 */
enum class AddAccountBlockKind { Planned, Unsupported }
