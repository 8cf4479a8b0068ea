package com.milevo.admin.ui.screen

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class RunLogItemContentType(
    private val contentType: Function1<RunLogItem, Any?>,
    private val items: List<RunLogItem>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Index must be within items. The content type comes from the row.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
