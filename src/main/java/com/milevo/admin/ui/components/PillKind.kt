/*
 * Defines five fixed pill kinds, whose declaration order sets each ordinal.
 */
package com.milevo.admin.ui.components

enum class PillKind {
    Neutral,
    Good,
    Warn,
    Danger,
    Dark
}
