package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Submit handler that forwards its captured screen state to the edit action.
class PersonDetailScreenKtExternalSyntheticLambda6(
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val context: Context,
    val state3: MutableState<*>,
    val scope: CoroutineScope,
    val ops: PersonOps,
    val uid: Long,
    val state4: MutableState<*>,
    val function: Function1<*, *>,
    val state5: MutableState<*>,
    val function1: Function1<*, *>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
) : () -> Any? {
    /**
     * Arguments must keep submitPersonEdit's parameter order: nine MutableState values sit among
     * them and are told apart only by position; uid is fixed at capture.
     */
    override fun invoke(): Any? =
        submitPersonEdit(state, state1, state2, context, state3, scope, ops, uid, state4, function, state5, function1, state6, state7, state8)
}
