package com.milevo.admin.ui.screen

/**
 * Always returns null, so nested items fall back to position-based keys.
 */
internal object NestedNullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
