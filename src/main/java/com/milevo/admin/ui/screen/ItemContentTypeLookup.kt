package com.milevo.admin.ui.screen

/**
 * Maps a list index to its item's content type; index must be in range.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        contentType(items[index])
}
