package com.milevo.admin.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

/** IndicationNodeFactory that creates a [NoIndicationNode] for every interaction source. */
internal object NoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = NoIndicationNode()

    /**
     * Identity equality and a fixed hash keep this factory equal across recompositions, so Compose
     * can reuse the node.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = 981708317
}

/** A node that draws nothing, so pressed and focused states leave no mark. */
private class NoIndicationNode : Modifier.Node()
