/*
 * Deletes a profile together with its courses on the IO dispatcher, then syncs the widget and
 * alarm only after the deletion has completed.
 */
package com.britevel.app.ui

import android.content.Context
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.ScheduleProfileEntity
import com.britevel.app.widget.ScheduleAlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteProfileAndSync(context: Context, database: AppDatabase, profile: ScheduleProfileEntity) {
    withContext(Dispatchers.IO) { deleteProfileWithCourses(database, profile) }
    ScheduleAlarmScheduler.syncWidgetAndAlarm(context)
}
