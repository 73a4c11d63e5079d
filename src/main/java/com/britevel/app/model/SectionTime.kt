/*
 * Holds a section's start and end times, formatted as zero-padded HH:mm strings.
 */
package com.britevel.app.model

data class SectionTime(
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int
) {
    fun formatStart(): String = "%02d:%02d".format(startHour, startMinute)
    fun formatEnd(): String = "%02d:%02d".format(endHour, endMinute)
    
    /**
     * Minutes since midnight, e.g. 8:10 gives 490.
     */
    val startTotalMinutes: Int get() = startHour * 60 + startMinute
    val endTotalMinutes: Int get() = endHour * 60 + endMinute
}
