/*
 * Lists the ownership filter choices: all, or one of the two kinds.
 */
package com.milevo.admin.ui

enum class OwnershipFilter {
    All,
    AdminPool,
    PortalPrivate,
}
