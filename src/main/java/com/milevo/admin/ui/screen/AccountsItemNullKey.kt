package com.milevo.admin.ui.screen

import kotlin.jvm.internal.Lambda

/** Key selector that yields no key for any item. */
object AccountsItemNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * The argument is never read; every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
