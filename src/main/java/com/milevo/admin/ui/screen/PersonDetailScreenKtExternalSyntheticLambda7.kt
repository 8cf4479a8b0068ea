package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Click handler that forwards its captured screen state to a person operation.
class PersonDetailScreenKtExternalSyntheticLambda7(
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val scope: CoroutineScope,
    val ops: PersonOps,
    val uid: Long,
    val function: Function1<*, *>,
    val function1: Function1<*, *>,
    val state2: MutableState<*>,
    val context: Context,
) : () -> Any? {
    /**
     * Arguments must keep runPersonOperation's parameter order, since the MutableState and
     * Function1 values are told apart only by position.
     */
    override fun invoke(): Any? =
        runPersonOperation(state, state1, scope, ops, uid, function, function1, state2, context)
}
