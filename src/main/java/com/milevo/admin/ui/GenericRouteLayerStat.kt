/*
 * One tier's routing hit count, with its share of all hits in thousandths.
 */
package com.milevo.admin.ui

data class GenericRouteLayerStat(
    val tier: Int,
    val hits: Long,
    val sharePermille: Int,
)
