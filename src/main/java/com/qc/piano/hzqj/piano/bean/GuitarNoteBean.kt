/*
 * Holds a guitar note's id and text, plus a mutable selection flag defaulting to false.
 */
package com.qc.piano.hzqj.piano.bean

data class GuitarNoteBean(
    var id: Int = 0,
    var note: String = "",
    var isSelected: Boolean = false
)
