/*
 * Filters scan responses down to accounts with a non-blank uid.
 */
package com.milevo.admin.data.dto

fun TaskScanResponse.usableScanAccounts(): List<ScanAccount> =
    accounts.filter { it.uid.isNotBlank() }
