package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milevo.admin.data.dto.PortalUserView

/** Adds one row per person; tapping a row opens that person by uid. */
internal fun LazyListScope.personItems(
    people: List<PortalUserView>,
    onOpenPerson: (Long) -> Unit,
) {
    // Each row gets its own 12dp spacer, including the first row.
    items(people) { person ->
        Spacer(Modifier.height(12.dp))
        // Passes the uid rather than the row position, so filtering or reordering can't open the
        // wrong person.
        PersonRow(person) { onOpenPerson(person.uid) }
    }
}
