package com.milevo.admin.ui.screen

import androidx.annotation.StringRes
import com.milevo.admin.R

/**
 * sync defaults to false. Only Balance sets it to true.
 */
enum class BatchAction(
    @StringRes val titleRes: Int,
    @StringRes val descRes: Int,
    val sync: Boolean = false,
) {
    Checkin(R.string.batch_action_checkin, R.string.batch_action_checkin_desc),
    Travel(R.string.batch_action_travel, R.string.batch_action_travel_desc),
    Activity(R.string.batch_action_activity, R.string.batch_action_activity_desc),
    Keepalive(R.string.batch_action_keepalive, R.string.batch_action_keepalive_desc),
    Balance(R.string.batch_action_balance, R.string.batch_action_balance_desc, sync = true),
}
