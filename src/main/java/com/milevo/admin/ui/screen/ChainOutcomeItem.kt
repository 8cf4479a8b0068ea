package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.milevo.admin.R
import com.milevo.admin.data.dto.RequestLogEntry

/** Chain Outcome 子组件。 */
private class ChainOutcomeItem(
    private val entry: RequestLogEntry?,
) {
    @Composable
    operator fun invoke() {
        if (entry != null) {
            // Status 0 is treated as absent and passed as null, like a blank account or outcome.
            FieldGrid(
                listOf(
                    F(R.string.log_d_field_account, entry.account?.orNullIfBlank()),
                    F(R.string.log_d_field_status, entry.status.takeIf { it != 0 }?.toString()),
                    F(R.string.log_d_field_tokens, tokenPair(entry)),
                    F(R.string.log_d_field_cache, cachePair(entry)),
                    F(R.string.log_d_field_credit, creditText(entry)),
                    F(R.string.log_d_field_outcome, entry.outcome.orNullIfBlank(), true),
                ),
            )
            // Blank error text counts as none, so there is no empty ErrorBox or extra spacer.
            val err = entry.error?.orNullIfBlank()
            if (err != null) {
                Spacer(Modifier.height(10.dp))
                ErrorBox(err)
            }
            Spacer(Modifier.height(10.dp))
            Provenance(Level.Measured, stringResource(R.string.log_d_prov_out_1))
        } else {
            // Without an entry, placeholder rows keep the layout; cache and outcome are left out.
            FieldGrid(
                listOf(
                    F(R.string.log_d_field_account, null),
                    F(R.string.log_d_field_status, null),
                    F(R.string.log_d_field_tokens, null),
                    F(R.string.log_d_field_credit, null),
                ),
            )
            Spacer(Modifier.height(10.dp))
        }
        // The Gap note shows in both branches.
        Provenance(Level.Gap, stringResource(R.string.log_d_prov_out_3))
    }
}
