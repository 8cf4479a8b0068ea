/*
 * Renders a search field item as a controlled input over a shared query state.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Adds the search field item, writing every edit back into [query]. */
internal fun LazyListScope.searchItem(query: MutableState<String>) {
    item {
        Spacer(Modifier.height(16.dp))
        // Remembered without keys so the field gets the same callback instance across
        // recompositions; each edit replaces the whole query value.
        val onQueryChange = remember { { value: String -> query.value = value } }
        PeopleSearchField(query.value, onQueryChange)
    }
}
