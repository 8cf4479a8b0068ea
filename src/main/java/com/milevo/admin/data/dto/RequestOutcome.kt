/*
 * Holds the string values that a request outcome can take.
 */
package com.milevo.admin.data.dto

object RequestOutcome {
    const val SUCCESS = "success"
    const val HTTP_ERROR = "http_error"
    const val STREAM_ERROR = "stream_error"
    const val INTERRUPTED = "interrupted"
}
