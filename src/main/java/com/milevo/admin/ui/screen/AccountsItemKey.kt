package com.milevo.admin.ui.screen

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that position. */
class AccountsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * index must be within items, or the list lookup throws; key must return non-null.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
