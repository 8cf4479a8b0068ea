package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.milevo.admin.R
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.ui.ChatLineFacts

/** Chain Identity 子组件。 */
private class ChainIdentityItem(
    private val entry: RequestLogEntry?,
    private val facts: ChatLineFacts,
) {
    @Composable
    operator fun invoke() {
        // An entry field wins only when non-blank; a blank or missing one falls back to facts.
        // Heartbeat has no fallback, and the start time falls back to facts.clock.
        FieldGrid(
            listOf(
                F(R.string.log_d_field_ip, entry?.clientIp?.orNullIfBlank() ?: facts.clientIp, true),
                F(R.string.log_d_field_ua, entry?.userAgent?.orNullIfBlank() ?: facts.userAgent, true),
                F(R.string.log_d_field_model_in, entry?.model?.orNullIfBlank() ?: facts.model, true),
                F(R.string.log_d_field_rid, entry?.requestId?.orNullIfBlank() ?: facts.rid, true),
                F(
                    R.string.log_d_field_heartbeat,
                    entry?.hb?.let { stringResource(R.string.log_d_frames_value, it) },
                ),
                F(R.string.log_d_field_start, entry?.time?.orNullIfBlank() ?: facts.clock),
            ),
        )
        Spacer(Modifier.height(10.dp))
        Provenance(Level.Measured, stringResource(R.string.log_d_prov_in_1))
        // The Gap note always shows, even with a full entry.
        Provenance(Level.Gap, stringResource(R.string.log_d_prov_in_3))
    }
}
