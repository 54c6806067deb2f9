/*
 * Holds a path, duration in milliseconds, readable size and time; only id defaults, so the others
 * must be passed.
 */
package com.qc.piano.hzqj.piano.bean

data class RecordBean(
    var id: Int = 0,
    var path: String,
    var durationMs: Long,
    var sizeReadable: String,
    var time: Long
)
