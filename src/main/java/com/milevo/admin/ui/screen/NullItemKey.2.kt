package com.milevo.admin.ui.screen

/**
 * Always returns null, so lazy items fall back to position-based keys.
 */
internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
