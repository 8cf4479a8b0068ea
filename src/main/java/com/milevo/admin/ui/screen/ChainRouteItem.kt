package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.milevo.admin.R
import com.milevo.admin.data.dto.GenericRouteStats
import com.milevo.admin.data.dto.RequestLogEntry

/**
 * Chain Route 子组件:有路由轨迹时回放(RouteReplayList),
 * 否则给出无轨迹说明(RouteNoTraceNote)与聚合卡(AggregateRouteCard)。
 */
private class ChainRouteItem(
    private val entry: RequestLogEntry?,
    private val lookup: TraceLookup,
    private val gatewayVersion: String?,
    private val routeStats: GenericRouteStats,
) {
    @Composable
    operator fun invoke() {
        // Timing grid only with an entry; a null timing is passed as null rather than formatted
        // with " ms".
        if (entry != null) {
            FieldGrid(
                listOf(
                    F(R.string.log_d_field_ttfb, entry.ttfbMs?.let { "$it ms" }),
                    F(R.string.log_d_field_prep, entry.segPrepMs?.let { "$it ms" }),
                    F(R.string.log_d_field_do, entry.segDoMs?.let { "$it ms" }),
                    F(R.string.log_d_field_upstream, entry.upstreamStatus?.toString()),
                ),
            )
            Spacer(Modifier.height(10.dp))
        }
        // A null entry and an empty route both take the no-trace branch.
        val route = entry?.route ?: emptyList()
        if (route.isNotEmpty()) {
            // routeSticky is nullable, so == true treats null as not sticky.
            RouteReplayList(route, entry?.routePicked, entry?.routeSticky == true)
            Spacer(Modifier.height(10.dp))
            Provenance(Level.Measured, stringResource(R.string.log_d_prov_route_1))
            Provenance(Level.Config, stringResource(R.string.log_d_prov_route_2))
        } else {
            RouteNoTraceNote(entry, lookup, gatewayVersion)
            Spacer(Modifier.height(10.dp))
            AggregateRouteCard(routeStats)
            Spacer(Modifier.height(10.dp))
            Provenance(Level.Measured, stringResource(R.string.log_d_prov_agg_1))
        }
        // Shown in both branches, after the branch-specific provenance lines.
        Provenance(Level.Config, stringResource(R.string.log_d_prov_mid_2))
    }
}
