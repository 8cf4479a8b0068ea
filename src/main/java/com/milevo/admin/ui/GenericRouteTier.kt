/*
 * Lists the known routing tiers with the numbers used as stats keys.
 */
package com.milevo.admin.ui

enum class GenericRouteTier(val tier: Int) {
    Expiring(1),
    Free(2),
    Relay(3),
    BestRate(4),
}
