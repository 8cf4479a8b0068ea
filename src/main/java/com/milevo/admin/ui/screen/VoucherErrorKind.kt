/*
 * A plain enum of redemption error categories, without fields or methods.
 */
package com.milevo.admin.ui.screen

/** 兑换结果的轻量错误分类。 */
enum class VoucherErrorKind {
    None,
    Global,
    Server,
    Missing,
}
