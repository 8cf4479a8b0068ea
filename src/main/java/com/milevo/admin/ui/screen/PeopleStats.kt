package com.milevo.admin.ui.screen

/** Counts of opened and disabled accounts for the stats card. */
data class PeopleStats(val opened: Int, val disabled: Int)
