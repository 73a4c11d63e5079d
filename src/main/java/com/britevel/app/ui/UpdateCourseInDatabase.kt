package com.britevel.app.ui

import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity

suspend fun updateCourseInDatabase(database: AppDatabase, updated: CourseEntity) {
    // Runs on the caller's dispatcher; updateCourseAndSync wraps it in Dispatchers.IO. A new
    // course from the editor (id 0) is inserted instead.
    if (updated.id == 0L) database.courseDao().insertCourse(updated) else database.courseDao().updateCourse(updated)
}
