/*
 * Three-way status: not supported, switchable, or not declared at all.
 */
package com.milevo.admin.ui.screen

enum class NoEffortThinking {
    NotSupported,
    Switchable,
    Undeclared
}
