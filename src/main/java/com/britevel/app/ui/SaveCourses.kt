/*
 * Replaces one schedule's stored courses with a new list.
 */
package com.britevel.app.ui

import androidx.room.withTransaction
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity

suspend fun saveCourses(database: AppDatabase, scheduleId: Long, courses: List<CourseEntity>) {
    // The target schedule's courses are replaced in one transaction; other profiles keep theirs.
    database.withTransaction {
        database.courseDao().clearCoursesBySchedule(scheduleId)
        // An exception from either call rolls the transaction back, which leaves the old courses
        // in place.
        database.courseDao().insertCourses(courses)
    }
}
