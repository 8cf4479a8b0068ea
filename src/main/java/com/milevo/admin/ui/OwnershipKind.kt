/*
 * Names the two ownership kinds, matching OwnershipFilter's non-All choices.
 */
package com.milevo.admin.ui

enum class OwnershipKind {
    AdminPool,
    PortalPrivate,
}
