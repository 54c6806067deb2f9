/*
 * Code, optional message and optional typed data, each with a default.
 */
package com.qc.piano.hzqj.bean

data class ApiResult<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null
)
