package com.milevo.admin.data.authflow

/**
 * 导入表单形态。
 */
enum class ImportFormKind {
    /** 字段表单（relay）。 */
    FieldForm,

    /** JSON 文本框（cockpit）。 */
    TextJson,
}
