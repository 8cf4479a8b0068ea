package com.milevo.admin.ui.screen

/** 「添加账号」页的三个分区。 */
enum class AddAccountSection { DeviceAuth, FormImport, Blocked }
