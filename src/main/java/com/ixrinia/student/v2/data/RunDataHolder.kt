package com.ixrinia.student.v2.data

/** The state of the run in progress, shared by the run screen and its services. */
object RunDataHolder {
    /** The run's settings (the sportsSet the run screen was started with). */
    val sportsSet: MutableMap<String, Any?> = HashMap()

    fun clear() {
        sportsSet.clear()
    }
}
