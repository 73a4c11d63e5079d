/*
 * Inserts and activates a new schedule profile off the main thread, then syncs the widget and
 * alarm.
 */
package com.britevel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.britevel.app.data.AppDatabase
import com.britevel.app.widget.ScheduleAlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createProfileAndSync(
    context: Context,
    database: AppDatabase,
    name: String,
    semester: String,
    isManagingProfiles: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) { insertAndSwitchProfile(database, name, semester) }
    ScheduleAlarmScheduler.syncWidgetAndAlarm(context)
    // Reset only after insert and sync finish; if either throws, the flag stays true.
    isManagingProfiles.value = false
}
