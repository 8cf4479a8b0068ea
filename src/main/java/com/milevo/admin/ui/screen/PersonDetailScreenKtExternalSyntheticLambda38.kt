package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Submit handler that forwards its captured screen state to the secondary input action.
class PersonDetailScreenKtExternalSyntheticLambda38(
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val context: Context,
    val state2: MutableState<*>,
    val scope: CoroutineScope,
    val ops: PersonOps,
    val uid: Long,
    val state3: MutableState<*>,
    val function: Function1<*, *>,
    val state4: MutableState<*>,
    val function1: Function1<*, *>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
) : () -> Any? {
    /**
     * Arguments must keep submitSecondaryPersonInput's parameter order, because the eight
     * MutableState values are distinguished only by position; uid is fixed at capture time.
     */
    override fun invoke(): Any? =
        submitSecondaryPersonInput(state, state1, context, state2, scope, ops, uid, state3, function, state4, function1, state5, state6, state7)
}
