package com.milevo.admin.ui.screen

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Default content type for run log rows: every row gets null.
internal object RunLogItemDefaultKey : Lambda<Void?>(1), Function1<RunLogItem, Void?> {
    /**
     * Null puts every row in one shared content type.
     */
    override fun invoke(item: RunLogItem): Void? = null
}
