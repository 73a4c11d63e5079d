/*
 * Deletes one course from the schedule screen's editor. It then resyncs the widget and alarms, and
 * closes the editor by clearing the shared editing state, in that fixed order.
 */
package com.britevel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity
import com.britevel.app.widget.ScheduleAlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCourseAndSync(
    context: Context,
    database: AppDatabase,
    toDelete: CourseEntity,
    editingCourse: MutableState<CourseEntity?>
) {
    // Remove the course off the main thread, then refresh the widget and alarms.
    withContext(Dispatchers.IO) {
        // If this throws, the sync and the clearing below are skipped and the editor stays open.
        deleteCourseFromDatabase(database, toDelete)
    }
    // Waits for the delete to finish, so the widget and alarms are rebuilt without this course.
    ScheduleAlarmScheduler.syncWidgetAndAlarm(context)
    // Cleared last, once the row is gone.
    editingCourse.value = null
}
