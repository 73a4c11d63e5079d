/*
 * Saves a course on the IO dispatcher, then syncs the widget and alarm and clears the editing
 * state.
 */
package com.britevel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity
import com.britevel.app.widget.ScheduleAlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateCourseAndSync(
    context: Context,
    database: AppDatabase,
    updated: CourseEntity,
    editingCourse: MutableState<CourseEntity?>
) {
    withContext(Dispatchers.IO) { updateCourseInDatabase(database, updated) }
    ScheduleAlarmScheduler.syncWidgetAndAlarm(context)
    // Cleared only once save and sync succeed; if either throws, the state keeps the course.
    editingCourse.value = null
}
