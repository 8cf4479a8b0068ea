/*
 * Callers match exactly two cases: Ok with a value, Err with a PanelError.
 */
package com.milevo.admin.data

/** 仓库层结果封装：成功值或错误。 */
sealed interface PanelResult<out T> {
    data class Ok<T>(val value: T) : PanelResult<T>
    /**
     * Nothing with covariant T lets Err fit any PanelResult type.
     */
    data class Err(val error: PanelError) : PanelResult<Nothing>
}
