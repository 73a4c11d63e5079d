package com.britevel.app.ui

import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity

suspend fun updateCourseInDatabase(database: AppDatabase, updated: CourseEntity) {
    // Runs on the caller's dispatcher; updateCourseAndSync wraps it in Dispatchers.IO.
    database.courseDao().updateCourse(updated)
}
