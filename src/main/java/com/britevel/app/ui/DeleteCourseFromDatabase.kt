/*
 * Deletes one course row through the course DAO, on the caller's dispatcher.
 */
package com.britevel.app.ui

import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity

suspend fun deleteCourseFromDatabase(database: AppDatabase, toDelete: CourseEntity) {
    database.courseDao().deleteCourse(toDelete)
}
