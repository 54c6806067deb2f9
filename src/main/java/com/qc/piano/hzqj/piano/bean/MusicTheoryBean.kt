/*
 * Holds an id, icon resource id and name, all defaulting so no-argument construction works.
 */
package com.qc.piano.hzqj.piano.bean

data class MusicTheoryBean(
    var id: Int = 0,
    var iconResId: Int = 0,
    var name: String = ""
)
