/*
 * Names the two tabs: one for packages, one for vouchers.
 */
package com.milevo.admin.ui.screen

enum class PackagesTab { Packages, Vouchers }
