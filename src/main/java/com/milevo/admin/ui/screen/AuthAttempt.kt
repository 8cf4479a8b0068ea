package com.milevo.admin.ui.screen

import com.milevo.admin.data.authflow.AuthFlowMachine
import com.milevo.admin.data.authflow.AuthStart

/**
 * One login attempt: the [AuthStart] it began with and its protocol state
 * machine.
 */
private class AuthAttempt(val start: AuthStart, val machine: AuthFlowMachine)
