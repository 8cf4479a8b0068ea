package com.milevo.admin.ui.screen

import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that position. */
class AccountsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * index must be within items; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
