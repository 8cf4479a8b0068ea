package com.milevo.admin.ui.screen

/** 以 index 取 item 再交给 `items(contentType=)` 的解析器包装。 */
internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must be within items, otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
