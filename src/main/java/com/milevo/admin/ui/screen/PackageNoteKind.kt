/*
 * Kind of a package note: none, a notice, or an error.
 */
package com.milevo.admin.ui.screen

enum class PackageNoteKind {
    None,
    Notice,
    Error
}
