package com.ixrinia.student.v2.data

/** Run types: 1 阳光跑步, 2 早操跑步, 0 自由跑步. */
object RunType {
    fun getName(type: Int): String = when (type) {
        1 -> "阳光跑步"
        2 -> "早操跑步"
        0 -> "自由跑步"
        else -> ""
    }
}
