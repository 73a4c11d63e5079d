/*
 * Sealed course states; InClass and Upcoming pair a course with its preformatted end or start
 * time.
 */
package com.britevel.app.model

sealed class CurrentCourseStatus {
    object AllFinished : CurrentCourseStatus()
    object NoClassToday : CurrentCourseStatus()
    data class InClass(val course: CourseEntity, val endTimeStr: String) : CurrentCourseStatus()
    data class Upcoming(val course: CourseEntity, val startTimeStr: String) : CurrentCourseStatus()
}
