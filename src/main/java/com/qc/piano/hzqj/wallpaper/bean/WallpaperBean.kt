/*
 * Mutable holder for one wallpaper entry, compared by value across all five fields.
 */
package com.qc.piano.hzqj.wallpaper.bean

data class WallpaperBean(
        var parentId : Int  = -1,
        var id : Int  = 0,
        var name : String?  = null,
        var url : String?  = null,
        var isSelected : Boolean  = false
)
