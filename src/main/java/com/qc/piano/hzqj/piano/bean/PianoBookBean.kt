/*
 * Pairs an id with a resource id; both default to zero when omitted.
 */
package com.qc.piano.hzqj.piano.bean

data class PianoBookBean(
    var id: Int = 0,
    var resId: Int = 0
)
