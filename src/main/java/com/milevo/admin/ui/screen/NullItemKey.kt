package com.milevo.admin.ui.screen

/** `items` 默认参数用的恒 null 解析器。 */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every input, null included; the item is never read.
     */
    override fun invoke(item: Any?): Any? = null
}
