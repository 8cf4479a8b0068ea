package com.milevo.admin.ui.screen

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class RunLogItemKey(
    private val key: Function1<RunLogItem, Any>,
    private val items: List<RunLogItem>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Index must be within items, and the key function sees the row, not the index.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
