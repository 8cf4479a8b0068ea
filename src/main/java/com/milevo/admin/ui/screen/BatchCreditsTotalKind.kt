/*
 * Classifies a credits total as a known amount, unlimited, or unknown.
 */
package com.milevo.admin.ui.screen

enum class BatchCreditsTotalKind {
    Known,
    Unlimited,
    Unknown,
}
