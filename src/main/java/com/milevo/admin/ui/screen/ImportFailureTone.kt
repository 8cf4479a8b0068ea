/*
 * Names five kinds of import failure as one closed set of constants.
 */
package com.milevo.admin.ui.screen

enum class ImportFailureTone {
    Rejected,

    ProbeFailed,

    TextRejected,

    Network,

    Other,
}
